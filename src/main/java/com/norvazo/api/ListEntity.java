/*
 * Contract for entities that turn an XML string into a list of entities.
 */
package com.norvazo.api;

import java.util.List;

public interface ListEntity extends Entity {
    List<ListEntity> parseList(final String xmlString) throws Exception;
}
