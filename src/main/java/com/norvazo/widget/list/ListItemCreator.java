/*
 * Factory base for ListItem rows: holds the Context and the update listener an adapter installs,
 * so create implementations can pass both to each new ListItem.
 */
package com.norvazo.widget.list;

import android.content.Context;

import com.norvazo.api.Entity;

public abstract class ListItemCreator<T extends Entity> {
    private Context context;
    private ListItemUpdateListener<T> updateListener;

    public ListItemCreator(Context context) {
        this.context = context;
    }

    /**
     * Until this is called, getUpdateListener returns null.
     */
    public void setUpdateListener(ListItemUpdateListener<T> updateListener) {
        this.updateListener = updateListener;
    }

    public ListItemUpdateListener<T> getUpdateListener() {
        return updateListener;
    }

    public Context getContext() {
        return context;
    }

    public abstract ListItem<T> create();
}
