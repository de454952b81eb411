/*
 * Factory that builds SectionListItem rows for data objects; getClass names the item class that
 * adapters test recycled views against, and list headers and footers default to null.
 */
package com.mirabex.uv.list;

import android.content.Context;
import android.view.View;

public abstract class SectionListItemCreator<T> {

	private Context context;
	
	public SectionListItemCreator(Context context) {
		this.context = context;
	}
	
	public Context getContext() {
		return context;
	}
	
	public abstract SectionListItem create(T data);

	public abstract Class getClass(T data);

	public View[] createHeaders() {
		return null;
	}

	public View[] createFooters() {
		return null;
	}

}
