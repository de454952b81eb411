/*
 * Builds a MyFavoriteListItem row for each MyFavorite; getClass reports that same row class for
 * every favorite, and neither method reads the favorite passed in.
 */
package com.mirabex.uv.list.items;

import android.content.Context;

import com.mirabex.uv.api.MyFavorite;
import com.mirabex.uv.list.SectionListItem;
import com.mirabex.uv.list.SectionListItemCreator;

public class MyFavoriteListItemCreator extends SectionListItemCreator<MyFavorite> {

	public MyFavoriteListItemCreator(Context context) {
		super(context);
	}

	@Override
	public SectionListItem create(MyFavorite fav) {
		return new MyFavoriteListItem(this.getContext());
	}

	@Override
	public Class getClass(MyFavorite fav) {
		return MyFavoriteListItem.class;
	}

}
