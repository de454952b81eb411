/*
 * Factory that creates a new SearchListItem for each search result. getClass returns
 * SearchListItem.class whatever result it is given.
 */
package com.mirabex.uv.list.items;

import android.content.Context;

import com.mirabex.uv.api.Search;
import com.mirabex.uv.list.SectionListItem;
import com.mirabex.uv.list.SectionListItemCreator;

public class SearchListItemCreator extends SectionListItemCreator<Search>{
	public SearchListItemCreator(Context context) {
		super(context);
	}

	@Override
	public SectionListItem create(Search data) {
		return new SearchListItem(getContext());
	}

	@Override
	public Class<?> getClass(Search data) {
		return SearchListItem.class;
	}
}
