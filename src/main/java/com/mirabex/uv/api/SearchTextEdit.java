/*
 * Extends Search as a row with no result data of its own: its Search fields stay null. It forwards
 * search-text reads and writes to a SearchDataAccessor and fetch requests to a DataFetcher.
 */
package com.mirabex.uv.api;

import com.mirabex.uv.list.DataFetcher;
import com.mirabex.uv.list.accessors.SearchDataAccessor;

public class SearchTextEdit extends Search {
	private SearchDataAccessor accessor;
	private DataFetcher fetcher;

	public SearchTextEdit(SearchDataAccessor accessor, DataFetcher fetcher) {
		this.accessor = accessor;
		this.fetcher = fetcher;
	}

	public void setSearchText(String text) {
		accessor.setSearchText(text);
	}

	public String getSearchText() {
		return accessor.getSearchText();
	}

	public void fetch() {
		fetcher.fetch();
	}

}
