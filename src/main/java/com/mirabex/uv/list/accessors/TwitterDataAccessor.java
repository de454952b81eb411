/*
 * Fetches a Twitter feed from the URL given at construction and passes the caller's callback
 * directly to the HTTP helper. The result is one page with no paging.
 */
package com.mirabex.uv.list.accessors;

import com.mirabex.uv.api.MirabexHttpUtils;
import com.mirabex.uv.api.Twitter;
import com.mirabex.uv.api.TwitterCachingListHeader;
import com.norvazo.api.ListAsyncCallback;
import com.norvazo.widget.list.DataAccessor;

/**
 * Data accessor for Twitter queries.
 */
public class TwitterDataAccessor implements DataAccessor<TwitterCachingListHeader, Twitter> {

    /**
     * Set once in the constructor; every get request goes to this URL.
     */
    private String url;

    /**
     * Constructor.
     * @param url API request url
     */
    public TwitterDataAccessor(String url) {
        this.url = url;
    }

    @Override
    public void get(final ListAsyncCallback<TwitterCachingListHeader, Twitter> callback) {
        MirabexHttpUtils.getTwitter(url, callback);
    }

    @Override
    public void getNext(ListAsyncCallback<TwitterCachingListHeader, Twitter> callback) {

    }

    @Override
    public void getPrev(ListAsyncCallback<TwitterCachingListHeader, Twitter> callback) {

    }

    /**
     * Returns false in both directions, so the list holds only what get returned.
     */
    @Override
    public boolean hasNext() { return false; }

    @Override
    public boolean hasPrev() { return false; }

}
