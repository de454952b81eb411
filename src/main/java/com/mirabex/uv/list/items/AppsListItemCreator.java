/*
 * Builds an AppsListItem row for each App; getClass reports that same row class for every App, and
 * neither method reads its argument.
 */
package com.mirabex.uv.list.items;

import android.content.Context;

import com.mirabex.uv.api.App;
import com.mirabex.uv.list.SectionListItem;
import com.mirabex.uv.list.SectionListItemCreator;

public class AppsListItemCreator extends SectionListItemCreator<App>{

	public AppsListItemCreator(Context context) {
		super(context);
	}

	@Override
	public SectionListItem create(App data) {
		return new AppsListItem(this.getContext());
	}

	@Override
	public Class getClass(App data) {
		return AppsListItem.class;
	}
	

}
