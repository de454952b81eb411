/*
 * Factory that hands out a fresh MyTeamsListItem for each team entry. getClass returns that same
 * class whatever entry it is given.
 */
package com.mirabex.uv.list.items;

import android.content.Context;

import com.mirabex.uv.api.MyTeamsFull;
import com.mirabex.uv.list.SectionListItem;
import com.mirabex.uv.list.SectionListItemCreator;

public class MyTeamsListItemCreator extends SectionListItemCreator<MyTeamsFull>{
	public MyTeamsListItemCreator(Context context) {
		super(context);
	}

	@Override
	public SectionListItem create(MyTeamsFull listData) {
		return new MyTeamsListItem(getContext());
	}

	@Override
	public Class<?> getClass(MyTeamsFull listData) {
		return MyTeamsListItem.class;
	}

}
