/*
 * A Stations value that hands the favorites filter to a StationsListAdapter and fetch requests to
 * a DataFetcher; none of the inherited station fields are set.
 */
package com.mirabex.uv.api;

import com.mirabex.uv.list.DataFetcher;
import com.mirabex.uv.list.StationsListAdapter;

public class TabsStation extends Stations {
    private StationsListAdapter<Stations> adapter;
    private DataFetcher fetcher;

    public TabsStation(StationsListAdapter<Stations> adapter, DataFetcher fetcher) {
        this.adapter = adapter;
        this.fetcher = fetcher;
    }

    public void setFavoritesFilter(boolean filter) {
        adapter.setFilter(filter);
    }

    public boolean getFavoritesFilter() {
        return adapter.getFilter();
    }

    /**
     * True when the filter is on, and also while the adapter is in edit mode.
     */
    public boolean isFavoriteList() {
        return adapter.getFilter() || adapter.isEditMode();
    }

    public void fetch() {
        fetcher.fetch();
    }
}
