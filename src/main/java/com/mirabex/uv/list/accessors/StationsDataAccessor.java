/*
 * Requests station lists from a URL with a fixed quantity of 999. Results are ordered by name, or
 * by distance when a position is given. Both constructors set every field, and get passes them all
 * to one HTTP call.
 */
package com.mirabex.uv.list.accessors;

import com.mirabex.uv.api.MirabexHttpUtils;
import com.mirabex.uv.api.CachingListHeader;
import com.mirabex.uv.api.Stations;
import com.norvazo.api.ListAsyncCallback;
import com.norvazo.widget.list.DataAccessor;

/**
 * Data accessor for Stations queries.
 */
public class StationsDataAccessor implements DataAccessor<CachingListHeader, Stations> {

    private String orderBy;
    private Integer quantity;
    private String url;
    /**
     * Boxed so that they can stay null in the name-ordered constructor.
     */
    private Double lat, lon;

    /**
     * Constructor.
     * @param url API request url
     */
    public StationsDataAccessor(String url) {
        this.url = url;
        quantity = 999;
        lat = null;
        lon = null;
        orderBy = "name";
    }


    public StationsDataAccessor(String url, double lat, double lon) {
        this.url = url;
        quantity = 999;
        this.lat = lat;
        this.lon = lon;
        // Paired with the coordinates: when a position is known, the order key is dist rather than
        // name.
        orderBy = "dist";
    }

    @Override
    public void get(ListAsyncCallback<CachingListHeader, Stations> callback) {
        MirabexHttpUtils.getStations(url, orderBy, quantity, lat, lon, callback);
    }

    @Override
    public void getNext(ListAsyncCallback<CachingListHeader, Stations> callback) {

    }

    @Override
    public void getPrev(ListAsyncCallback<CachingListHeader, Stations> callback) {

    }

    @Override
    public boolean hasNext() { return false; }

    @Override
    public boolean hasPrev() { return false; }

}
