/*
 * Runs a search for the text last set through setSearchText and returns the matches as one list
 * with an empty header. Blank text skips the network and answers at once with no items.
 */
package com.mirabex.uv.list.accessors;

import com.mirabex.uv.api.MirabexHttpUtils;
import com.mirabex.uv.api.EmptySingleEntity;
import com.mirabex.uv.api.Search;
import com.norvazo.api.ListAsyncCallback;
import com.norvazo.utils.StringUtils;
import com.norvazo.widget.list.DataAccessor;

import java.util.Collections;

/**
 * Data accessor for Search API.
 */
public class SearchDataAccessor implements DataAccessor<EmptySingleEntity, Search> {

    /**
     * Starts empty, so get returns no results until text is set.
     */
    private String searchText = "";

    @Override
    public void get(final ListAsyncCallback<EmptySingleEntity, Search> callback) {

        // Answers inside this call with an empty list; the return stops the request from being
        // sent.
        if ( StringUtils.isEmpty(searchText) ) {
            callback.onResult(new EmptySingleEntity(), Collections.<Search>emptyList());
            return;
        }

        MirabexHttpUtils.getSearch(searchText, callback);
    }

    @Override
    public void getNext(ListAsyncCallback<EmptySingleEntity, Search> callback) {

    }

    @Override
    public void getPrev(ListAsyncCallback<EmptySingleEntity, Search> callback) {

    }

    @Override
    public boolean hasNext() {
        return false;
    }

    @Override
    public boolean hasPrev() {
        return false;
    }

    /**
     * Set search text.
     * @param text
     */
    public void setSearchText(String text) {
        searchText = text;
    }

    /**
     * Get search text.
     * @return
     */
    public String getSearchText() { return searchText; }

}
