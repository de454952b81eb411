/*
 * Builds a SlidingItem row for each NavigationCommandGroup; getClass reports SlidingItem.class for
 * every group, and neither method inspects the group passed in.
 */
package com.mirabex.uv.list.items;

import android.content.Context;

import com.mirabex.uv.list.SectionListItem;
import com.mirabex.uv.list.SectionListItemCreator;

public class GallerySlidingItemCreator extends SectionListItemCreator<NavigationCommandGroup> {

	public GallerySlidingItemCreator(Context context) {
		super(context);
	}

	@Override
	public SectionListItem create(NavigationCommandGroup data) {
		return new SlidingItem(this.getContext());
	}

	@Override
	public Class getClass(NavigationCommandGroup data) {
		return SlidingItem.class;
	}

}
