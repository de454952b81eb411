/*
 * Factory for podcast rows used by the section adapter: create returns a new PodcastListItem on
 * this creator's context, and getClass gives PodcastListItem for any Podcast.
 */
package com.mirabex.univision.list.items;

import android.content.Context;

import com.mirabex.univision.model.Podcast;
import com.mirabex.uv.list.SectionListItem;
import com.mirabex.uv.list.SectionListItemCreator;

public class PodcastListItemCreator extends SectionListItemCreator<Podcast> {

	public PodcastListItemCreator(Context context) {
		super(context);
	}

	@Override
	public SectionListItem create(Podcast data) {
		return new PodcastListItem(getContext());
	}

	@Override
	public Class getClass(Podcast data) {
		return PodcastListItem.class;
	}
}
