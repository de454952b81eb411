/*
 * Factory for genre rows: create returns a fresh GenreListItem bound to this creator's context,
 * and getClass reports GenreListItem for whatever Station is passed.
 */
package com.mirabex.univision.list.items;

import android.content.Context;

import com.mirabex.univision.model.Station;
import com.mirabex.uv.list.SectionListItem;
import com.mirabex.uv.list.SectionListItemCreator;

public class GenreListItemCreator extends SectionListItemCreator<Station> {

	public GenreListItemCreator(Context context) {
		super(context);
	}

	@Override
	public SectionListItem create(Station data) {
		return new GenreListItem(getContext());
	}

	@Override
	public Class getClass(Station data) {
		return GenreListItem.class;
	}
}
