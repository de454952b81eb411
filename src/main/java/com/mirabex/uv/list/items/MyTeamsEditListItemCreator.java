/*
 * Builds a MyTeamsEditListItem row for each MyTeams entry; getClass reports that same row class
 * for every entry, and neither method reads its data argument.
 */
package com.mirabex.uv.list.items;

import android.content.Context;

import com.mirabex.uv.api.MyTeams;
import com.mirabex.uv.list.SectionListItem;
import com.mirabex.uv.list.SectionListItemCreator;

public class MyTeamsEditListItemCreator extends SectionListItemCreator<MyTeams> {

	public MyTeamsEditListItemCreator(Context context) {
		super(context);
	}

	@Override
	public SectionListItem create(MyTeams data) {
		return new MyTeamsEditListItem(this.getContext());
	}

	@Override
	public Class getClass(MyTeams data) {
		return MyTeamsEditListItem.class;
	}

}
