/*
 * Wraps an Android DataSetObservable behind register, unregister and a protected notify method.
 * Subclasses can announce changes to observers without implementing the observable pattern
 * themselves.
 */
package com.mirabex.uv.list;

import android.database.DataSetObservable;
import android.database.DataSetObserver;

public class DataSetObservableContainer {
	DataSetObservable dataSetObservable;

	public DataSetObservableContainer() {
		dataSetObservable = new DataSetObservable();
	}

	protected void notifyDataSetChanged() {
		dataSetObservable.notifyChanged();
	}

	public void registerDataSetObserver(DataSetObserver observer) {
		dataSetObservable.registerObserver(observer);
	}

	public void unregisterDataSetObserver(DataSetObserver observer) {
		dataSetObservable.unregisterObserver(observer);
	}
}
