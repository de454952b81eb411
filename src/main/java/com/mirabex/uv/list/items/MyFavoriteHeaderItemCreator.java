/*
 * Builds the favorites section header row for each MyFavorite; getClass reports
 * MyFavoriteHeaderItem.class for every favorite, and neither method reads the favorite passed in.
 */
package com.mirabex.uv.list.items;

import android.content.Context;

import com.mirabex.uv.api.MyFavorite;
import com.mirabex.uv.list.SectionListItem;
import com.mirabex.uv.list.SectionListItemCreator;

public class MyFavoriteHeaderItemCreator extends SectionListItemCreator<MyFavorite> {

	public MyFavoriteHeaderItemCreator(Context context) {
		super(context);
	}

	@Override
	public SectionListItem create(MyFavorite fav) {
		return new MyFavoriteHeaderItem(this.getContext());
	}

	@Override
	public Class getClass(MyFavorite fav) {
		return MyFavoriteHeaderItem.class;
	}

}
