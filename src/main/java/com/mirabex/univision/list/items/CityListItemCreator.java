/*
 * Factory the list adapter uses to build city rows: create returns a new CityListItem on this
 * creator's context without reading the Station, and getClass reports that same row type for every
 * item.
 */
package com.mirabex.univision.list.items;

import android.content.Context;

import com.mirabex.univision.model.Station;
import com.mirabex.uv.list.SectionListItem;
import com.mirabex.uv.list.SectionListItemCreator;

public class CityListItemCreator extends SectionListItemCreator<Station> {

	public CityListItemCreator(Context context) {
		super(context);
	}

	@Override
	public SectionListItem create(Station data) {
		return new CityListItem(getContext());
	}

	@Override
	public Class getClass(Station data) {
		return CityListItem.class;
	}
}
