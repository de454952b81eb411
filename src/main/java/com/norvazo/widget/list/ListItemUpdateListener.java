/*
 * Receives a changed data item so the row showing it can refresh.
 */
package com.norvazo.widget.list;

public interface ListItemUpdateListener<D> {
    public void onItemUpdate(D data);
}
