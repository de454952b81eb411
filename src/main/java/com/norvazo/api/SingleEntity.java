/*
 * Contract for entities that build one entity from an XML string.
 */
package com.norvazo.api;

public interface SingleEntity extends Entity {

	SingleEntity parseEntity(String xmlString) throws Exception;
}
