/*
 * Builds StationListItem rows for the section list; the station argument is ignored, so each call
 * returns a new unbound StationListItem and getClass always reports StationListItem.class.
 */
package com.mirabex.univision.list.items;

import android.content.Context;

import com.mirabex.univision.model.Station;
import com.mirabex.uv.list.SectionListItem;
import com.mirabex.uv.list.SectionListItemCreator;

public class StationListItemCreator extends SectionListItemCreator<Station> {

	public StationListItemCreator(Context context) {
		super(context);
	}

	@Override
	public SectionListItem create(Station data) {
		return new StationListItem(getContext());
	}

	@Override
	public Class getClass(Station data) {
		return StationListItem.class;
	}

}
