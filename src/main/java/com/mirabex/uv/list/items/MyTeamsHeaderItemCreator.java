/*
 * Builds a MyTeamsHeaderItem row for each MyTeamsFull; getClass reports that same row class for
 * every team, and neither method reads the team passed in.
 */
package com.mirabex.uv.list.items;

import android.content.Context;

import com.mirabex.uv.api.MyTeamsFull;
import com.mirabex.uv.list.SectionListItem;
import com.mirabex.uv.list.SectionListItemCreator;

public class MyTeamsHeaderItemCreator extends SectionListItemCreator<MyTeamsFull> {

	public MyTeamsHeaderItemCreator(Context context) {
		super(context);
	}

	@Override
	public SectionListItem create(MyTeamsFull team) {
		return new MyTeamsHeaderItem(this.getContext());
	}

	@Override
	public Class getClass(MyTeamsFull team) {
		return MyTeamsHeaderItem.class;
	}

}
