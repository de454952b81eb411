/*
 * Fetches the app list from the request URL and passes the header and items to the caller's
 * callback. The result is a single page with no paging in either direction.
 */
package com.mirabex.uv.list.accessors;

import com.mirabex.uv.api.MirabexHttpUtils;
import com.mirabex.uv.api.App;
import com.mirabex.uv.api.CachingListHeader;
import com.norvazo.api.ListAsyncCallback;
import com.norvazo.widget.list.DataAccessor;

import java.util.List;

/**
 * Data accessor for Apps queries.
 */
public class AppsDataAccessor implements DataAccessor<CachingListHeader, App> {

    /**
     * The request URL, given at construction; get sends every request to it.
     */
    private String url;

    /**
     * Constructor.
     * @param url API request url
     */
    public AppsDataAccessor(String url) { this.url = url; }

    @Override
    public void get(final ListAsyncCallback<CachingListHeader, App> callback) {
        // Wraps the caller's callback in a new one built from the CachingListHeader and App
        // templates, which forwards errors and results unchanged.
        MirabexHttpUtils.getApps(url, new ListAsyncCallback<CachingListHeader, App>(CachingListHeader.template, App.template) {
            @Override
            public void onError(String error, Throwable ex) {
                callback.onError(error, ex);
            }

            @Override
            public void onResult(CachingListHeader header, List<App> data) {
                callback.onResult(header, data);
            }
        });
    }

    @Override
    public void getNext(ListAsyncCallback<CachingListHeader, App> callback) {

    }

    @Override
    public void getPrev(ListAsyncCallback<CachingListHeader, App> callback) {

    }

    @Override
    public boolean hasNext() { return false; }

    @Override
    public boolean hasPrev() { return false; }

}
