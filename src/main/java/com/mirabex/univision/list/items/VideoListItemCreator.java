/*
 * Builds VideoListItem rows for the section list; the video argument is ignored, so each call
 * returns a new unbound VideoListItem and getClass always reports VideoListItem.class.
 */
package com.mirabex.univision.list.items;

import android.content.Context;

import com.mirabex.univision.model.Video;
import com.mirabex.uv.list.SectionListItem;
import com.mirabex.uv.list.SectionListItemCreator;

public class VideoListItemCreator extends SectionListItemCreator<Video> {

	public VideoListItemCreator(Context context) {
		super(context);
	}

	@Override
	public SectionListItem create(Video data) {
		return new VideoListItem(getContext());
	}

	@Override
	public Class getClass(Video data) {
		return VideoListItem.class;
	}

}
