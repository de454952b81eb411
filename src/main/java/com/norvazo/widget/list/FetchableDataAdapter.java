/*
 * BaseAdapter contract for adapters that load their own data on demand and report request progress
 * to a RequestListener.
 */
package com.norvazo.widget.list;

import android.widget.BaseAdapter;

public abstract class FetchableDataAdapter extends BaseAdapter implements InvalidatableAdapter {
    public abstract boolean isNeedFetch();

    public abstract void fetch();

    public abstract void setRequestListener(RequestListener requestListener);
}
