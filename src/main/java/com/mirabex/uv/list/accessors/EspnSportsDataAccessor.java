/*
 * Loads the selectable ESPN sports as one list with an empty header by passing the caller's
 * callback straight to the HTTP helper. No URL is needed and no further pages are offered.
 */
package com.mirabex.uv.list.accessors;

import com.mirabex.uv.api.MirabexHttpUtils;
import com.mirabex.uv.api.EmptySingleEntity;
import com.mirabex.uv.api.EspnMySports;
import com.norvazo.api.ListAsyncCallback;
import com.norvazo.widget.list.DataAccessor;

/**
 * EspnSportsDataAccessor
 *
 * Data accessor for retrieving the selectable ESPN sports
 *
 */

public class EspnSportsDataAccessor implements DataAccessor<EmptySingleEntity, EspnMySports> {
    @Override
    public void get(ListAsyncCallback<EmptySingleEntity, EspnMySports> callback) {
        // There is no wrapping callback here, so the caller's callback gets the helper's results
        // and errors directly.
        MirabexHttpUtils.getEspnSports(callback);
    }

    @Override
    public void getNext(ListAsyncCallback<EmptySingleEntity, EspnMySports> callback) {
    }

    @Override
    public void getPrev(ListAsyncCallback<EmptySingleEntity, EspnMySports> callback) {
    }

    @Override
    public boolean hasNext() { return false; }

    @Override
    public boolean hasPrev() { return false; }
}
