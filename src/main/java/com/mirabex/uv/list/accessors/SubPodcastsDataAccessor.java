/*
 * Loads podcast sub-items page by page. The first page comes from the constructor's URL, and later
 * pages come from the next-page URL kept statically on PodcastSubitem. hasNext and getNext both
 * read that static state, so they depend on whatever PodcastSubitem last stored.
 */
package com.mirabex.uv.list.accessors;

import com.mirabex.uv.api.MirabexHttpUtils;
import com.mirabex.uv.api.PodcastSubitem;
import com.mirabex.uv.api.PodcastSubitemCachingListHeader;
import com.norvazo.api.ListAsyncCallback;
import com.norvazo.widget.list.DataAccessor;

/**
 * Data accessor for Podcast sub items.
 */
public class SubPodcastsDataAccessor implements DataAccessor<PodcastSubitemCachingListHeader, PodcastSubitem> {

    private final String url;

    /**
     * Constructor.
     * @param url API request url
     */
    public SubPodcastsDataAccessor(String url) {
        this.url = url;
    }

    @Override
    public void get(ListAsyncCallback<PodcastSubitemCachingListHeader, PodcastSubitem> callback) {
        MirabexHttpUtils.getSubPodcasts(url, callback);
    }

    @Override
    public void getNext(ListAsyncCallback<PodcastSubitemCachingListHeader, PodcastSubitem> callback) {
        // Ignores the url field and uses the next-page URL held on PodcastSubitem, so call this
        // only while hasNext is true.
        MirabexHttpUtils.getSubPodcasts(PodcastSubitem.getNextListUrl(), callback);
    }

    @Override
    public void getPrev(ListAsyncCallback<PodcastSubitemCachingListHeader, PodcastSubitem> callback) {

    }

    @Override
    public boolean hasNext() { return !PodcastSubitem.isEol(); }

    @Override
    public boolean hasPrev() {
        return false;
    }

}
