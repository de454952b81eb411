/*
 * Holds a podcast request URL and a favorites filter flag behind the list interface. The flag is
 * set and read back through its own pair of accessors, and no further pages are reported.
 */
package com.mirabex.uv.list.accessors;

import com.mirabex.uv.api.CachingListHeader;
import com.mirabex.uv.api.Podcast;
import com.norvazo.api.ListAsyncCallback;
import com.norvazo.widget.list.DataAccessor;

/**
 * Data accessor for Podcasts collection retrieving.
 */
public class PodcastsDataAccessor implements DataAccessor<CachingListHeader, Podcast> {

    private String url;
    /**
     * Starts as false until setFavortiesFilter changes it; getFavoritesFilter returns this same
     * field.
     */
    private boolean favortiesFilter = false;

    /**
     * Constructor.
     * @param url API request url
     */
    public PodcastsDataAccessor(String url) { this.url = url; }

    /**
     * Set favorites filter state.
     * @param state
     */
    public void setFavortiesFilter(boolean state) {
        // A caller may change this at any time; nothing else is recomputed when it changes.
        favortiesFilter = state;
    }

    @Override
    public void get(final ListAsyncCallback<CachingListHeader, Podcast> callback) {

    }

    @Override
    public void getNext(ListAsyncCallback<CachingListHeader, Podcast> callback) {

    }

    @Override
    public void getPrev(ListAsyncCallback<CachingListHeader, Podcast> callback) {

    }

    @Override
    public boolean hasNext() { return false; }

    @Override
    public boolean hasPrev() { return false; }

    /**
     * Get favorites filter state.
     * @return
     */
    public boolean getFavoritesFilter() { return favortiesFilter; }

}
