/*
 * Builds the team button row for each team entry; getClass reports that same row class for every
 * entry, and neither method looks at the data it is given.
 */
package com.mirabex.uv.list.items;

import android.content.Context;

import com.mirabex.uv.api.EspnMyTeams;
import com.mirabex.uv.list.SectionListItem;
import com.mirabex.uv.list.SectionListItemCreator;

public class EspnTeamsListItemCreator extends SectionListItemCreator<EspnMyTeams> {

	public EspnTeamsListItemCreator(Context context) {
		super(context);
	}

	@Override
	public SectionListItem create(EspnMyTeams data) {
		return new EspnTeamsItem(this.getContext());
	}

	@Override
	public Class getClass(EspnMyTeams data) {
		return EspnTeamsItem.class;
	}

}
