/*
 * Lets an entity expose its tag string, as Stations does.
 */
package com.mirabex.uv.api;

public interface Tagged {
    String getTag();

}
