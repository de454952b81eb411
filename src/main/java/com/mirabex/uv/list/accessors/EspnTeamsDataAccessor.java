/*
 * Loads the selectable ESPN teams from the URL given at construction as a single list with an
 * empty header. The caller's callback goes straight to the HTTP helper, and paging is never
 * offered.
 */
package com.mirabex.uv.list.accessors;

import com.mirabex.uv.api.MirabexHttpUtils;
import com.mirabex.uv.api.EmptySingleEntity;
import com.mirabex.uv.api.EspnMyTeams;
import com.norvazo.api.ListAsyncCallback;
import com.norvazo.widget.list.DataAccessor;

/**
 * EspnTeamsDataAccessor
 *
 * Data accessor for retrieving the selectable ESPN teams
 *
 */
public class EspnTeamsDataAccessor implements DataAccessor<EmptySingleEntity, EspnMyTeams> {

    // API request url
    private final String url;

    /**
     * Constructor.
     * @param url API request url
     */
    public EspnTeamsDataAccessor(String url) { this.url = url; }

    @Override
    public void get(ListAsyncCallback<EmptySingleEntity, EspnMyTeams> callback) {
        // Every call uses the same URL, because the field is final and set only in the
        // constructor.
        MirabexHttpUtils.getEspnTeams(url, callback);
    }

    @Override
    public void getNext(ListAsyncCallback<EmptySingleEntity, EspnMyTeams> callback) {
    }

    @Override
    public void getPrev(ListAsyncCallback<EmptySingleEntity, EspnMyTeams> callback) {
    }

    @Override
    public boolean hasNext() { return false; }

    @Override
    public boolean hasPrev() { return false; }
}
