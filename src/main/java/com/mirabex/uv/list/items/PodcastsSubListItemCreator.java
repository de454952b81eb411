/*
 * Factory that creates a new PodcastsSubListItem for each episode entry. getClass returns that
 * class regardless of the entry it receives.
 */
package com.mirabex.uv.list.items;

import android.content.Context;

import com.mirabex.uv.api.PodcastSubitem;
import com.mirabex.uv.list.SectionListItem;
import com.mirabex.uv.list.SectionListItemCreator;

public class PodcastsSubListItemCreator extends SectionListItemCreator<PodcastSubitem>{
    public PodcastsSubListItemCreator(Context context) {
		super(context);
	}

	@Override
	public Class<?> getClass(PodcastSubitem podcastSubitem) {
		return PodcastsSubListItem.class;
	}

	@Override
	public SectionListItem create(PodcastSubitem data) {
		return new PodcastsSubListItem(getContext());
	}
}
