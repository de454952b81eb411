/*
 * Factory that creates a new PodcastsListItem for each podcast entry. getClass ignores its
 * argument, so tab, sponsor and plain podcast entries all map to the same item class.
 */
package com.mirabex.uv.list.items;

import android.content.Context;

import com.mirabex.uv.api.Podcast;
import com.mirabex.uv.list.SectionListItem;
import com.mirabex.uv.list.SectionListItemCreator;

public class PodcastsListItemCreator extends SectionListItemCreator<Podcast>{

    public PodcastsListItemCreator(Context context) {
		super(context);
    }

	@Override
	public SectionListItem create(Podcast data) {
		return new PodcastsListItem(getContext());
	}

	@Override
	public Class<?> getClass(Podcast data) {
		return PodcastsListItem.class;
	}
}
