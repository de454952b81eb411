/*
 * Filters the station list given at construction down to the stations that Kernel reports as
 * favorites, synchronously and without paging.
 */
package com.mirabex.univision.list.accessors;

import com.mirabex.univision.model.Station;
import com.mirabex.uv.api.EmptySingleEntity;
import com.mirabex.uv.controller.Kernel;
import com.norvazo.api.ListAsyncCallback;
import com.norvazo.widget.list.DataAccessor;

import java.util.ArrayList;
import java.util.List;

public class FavoritesDataAccessor implements DataAccessor<EmptySingleEntity, Station> {
    
    private final List<Station> stations;
    
    public FavoritesDataAccessor(List<Station> stations) {
        this.stations = stations;
    }

    @Override
    public boolean hasNext() {
        return false;
    }

    @Override
    public void getNext(ListAsyncCallback<EmptySingleEntity, Station> callback) {
    }

    @Override
    public boolean hasPrev() {
        return false;
    }

    @Override
    public void getPrev(ListAsyncCallback<EmptySingleEntity, Station> callback) {
    }

    @Override
    public void get(ListAsyncCallback<EmptySingleEntity, Station> callback) {
        
        List<Station> data = new ArrayList<Station>();
        
        // Favorite status is checked each time get runs rather than at construction, so a later
        // call reflects favorites added or removed since. Input order is kept, and nothing is
        // sorted or deduplicated.
        for(int j = 0; j < stations.size(); j ++) {
            Station station = stations.get(j);
            if (Kernel.get().isFavorite(station.getId())) {
                data.add(station);
            }
        }
        
        // An empty list is still delivered when no station is a favorite.
        callback.onResult(new EmptySingleEntity(), data);
    }

}
