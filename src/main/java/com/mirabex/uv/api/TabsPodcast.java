/*
 * A Podcast whose favorites filter is held by the PodcastsDataAccessor and whose fetch is done by
 * the DataFetcher, both given at construction.
 */
package com.mirabex.uv.api;

import com.mirabex.uv.list.DataFetcher;
import com.mirabex.uv.list.accessors.PodcastsDataAccessor;

public class TabsPodcast extends Podcast {
    private PodcastsDataAccessor accessor;
    private DataFetcher fetcher;

    public TabsPodcast(PodcastsDataAccessor accessor, DataFetcher fetcher){
        this.accessor = accessor;
        this.fetcher = fetcher;
    }

    public void setFavoritesFilter(boolean filter){
        accessor.setFavortiesFilter(filter);
    }

    public boolean getFavoritesFilter(){
        return accessor.getFavoritesFilter();
    }

    public void fetch() {
        fetcher.fetch();
    }
}
