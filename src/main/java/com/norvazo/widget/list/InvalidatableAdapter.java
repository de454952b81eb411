/*
 * Single hook through which an adapter refreshes or drops its cached views.
 */
package com.norvazo.widget.list;

public interface InvalidatableAdapter {
    public void invalidate();
}
