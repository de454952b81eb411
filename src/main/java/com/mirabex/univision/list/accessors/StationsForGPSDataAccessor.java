/*
 * Requests stations near a fixed latitude and longitude from MirabexHttpUtils, ordered by the dist
 * key, in one call without paging.
 */
package com.mirabex.univision.list.accessors;

import com.mirabex.univision.model.Station;
import com.mirabex.uv.api.MirabexHttpUtils;
import com.mirabex.uv.api.EmptySingleEntity;
import com.norvazo.api.ListAsyncCallback;
import com.norvazo.widget.list.DataAccessor;

public class StationsForGPSDataAccessor implements DataAccessor<EmptySingleEntity, Station> 
{
    private Double             lat;
    private Double             lon;
    private String             orderBy;
    
    /**
     * The coordinates are boxed into Double fields. orderBy is always dist, since nothing else
     * assigns it.
     */
    public StationsForGPSDataAccessor(double lat, double lon) 
    {
        this.lat = lat;
        this.lon = lon;
        
        this.orderBy = "dist";
    }

    @Override
    public boolean hasNext() 
    {
        return false;
    }

    @Override
    public void getNext(ListAsyncCallback<EmptySingleEntity, Station> callback) 
    {
    }

    @Override
    public boolean hasPrev() 
    {
        return false;
    }

    @Override
    public void getPrev(ListAsyncCallback<EmptySingleEntity, Station> callback) 
    {
    }

    @Override
    public void get(final ListAsyncCallback<EmptySingleEntity, Station> callback) 
    {
        // The caller's callback is passed directly to the request, so results and errors reach it
        // without any wrapping. 999 is passed as a fixed value.
        MirabexHttpUtils.getStations(lat, lon, orderBy, 999, callback);
    }

}
