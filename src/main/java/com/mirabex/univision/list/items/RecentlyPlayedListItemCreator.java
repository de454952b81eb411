/*
 * Factory the section adapter calls for recently played rows: create returns a new
 * RecentlyPlayedListItem on the stored context whatever the data, and getClass reports
 * RecentlyPlayedListItem for every item.
 */
package com.mirabex.univision.list.items;

import android.content.Context;

import com.mirabex.univision.model.RecentlyPlayed;
import com.mirabex.uv.list.SectionListItem;
import com.mirabex.uv.list.SectionListItemCreator;

public class RecentlyPlayedListItemCreator extends SectionListItemCreator<RecentlyPlayed> {

	public RecentlyPlayedListItemCreator(Context context) {
		super(context);
	}

	@Override
	public SectionListItem create(RecentlyPlayed data) {
		return new RecentlyPlayedListItem(getContext());
	}

	@Override
	public Class getClass(RecentlyPlayed data) {
		return RecentlyPlayedListItem.class;
	}
}
