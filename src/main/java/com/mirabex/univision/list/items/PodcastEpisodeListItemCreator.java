/*
 * Factory the section adapter uses for podcast episode rows: create builds a new
 * PodcastEpisodeListItem on the stored context without reading the episode, and getClass returns
 * PodcastEpisodeListItem for any episode.
 */
package com.mirabex.univision.list.items;

import android.content.Context;

import com.mirabex.univision.model.PodcastEpisode;
import com.mirabex.uv.list.SectionListItem;
import com.mirabex.uv.list.SectionListItemCreator;

public class PodcastEpisodeListItemCreator extends SectionListItemCreator<PodcastEpisode> {

	public PodcastEpisodeListItemCreator(Context context) {
		super(context);
	}

	@Override
	public SectionListItem create(PodcastEpisode data) {
		return new PodcastEpisodeListItem(getContext());
	}

	@Override
	public Class getClass(PodcastEpisode data) {
		return PodcastEpisodeListItem.class;
	}
}
