/*
 * Stations list adapter built on EditableFilteredPlainListAdapter, fixing the CachingListHeader
 * and Stations templates used for fetches.
 */
package com.mirabex.uv.list;

import android.content.Context;

import com.mirabex.uv.api.CachingListHeader;
import com.mirabex.uv.api.Stations;
import com.norvazo.utils.StringUtils;
import com.norvazo.widget.list.DataAccessor;

public class StationsListAdapter<T> extends
		EditableFilteredPlainListAdapter<CachingListHeader, Stations, T> {

	public StationsListAdapter(Context context, SectionListItemCreator headerItemCreator,
			SectionListItemCreator listItemCreator, DataAccessor dataAccessor) {
		super(context, headerItemCreator, listItemCreator, dataAccessor, CachingListHeader.template,
				Stations.template);
	}

	/**
	 * Keeps a Stations group only when StringUtils.isNotEmpty holds for its tag.
	 */
	@Override
	boolean pass(Stations group) {
		return StringUtils.isNotEmpty(group.getTag());
	}

}
