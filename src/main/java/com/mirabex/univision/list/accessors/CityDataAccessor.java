/*
 * Builds a one-station-per-city list from the station list given at construction, with no network
 * call. get keeps the first station it sees for each city, sorts those stations by city name and
 * hands them to the callback synchronously. hasNext and hasPrev both return false, so the list
 * never pages.
 */
package com.mirabex.univision.list.accessors;

import com.mirabex.univision.model.Station;
import com.mirabex.uv.api.EmptySingleEntity;
import com.norvazo.api.ListAsyncCallback;
import com.norvazo.widget.list.DataAccessor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CityDataAccessor implements DataAccessor<EmptySingleEntity, Station> {
    
    private final List<Station> stations;
    
    public CityDataAccessor(List<Station> stations) {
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
        // Holds the cities already emitted, so each city is represented by its first station in
        // input order. For Miami(A), Dallas(B), Miami(C), A and B are kept and C is dropped.
        Set<String> cities = new HashSet<String>();
        List<Station> data = new ArrayList<Station>();
        
        for(int j = 0; j < stations.size(); j ++) {
            Station station = stations.get(j);
            if (!cities.contains(station.getCity())) {
                data.add(station);
                cities.add(station.getCity());
            }
        }
        
        // String.compareTo is case-sensitive, so uppercase names sort before lowercase ones. The
        // example above ends as [B, A].
        Collections.sort(data, new Comparator<Station>() {
            public int compare(final Station object1, final Station object2) {
                return object1.getCity().compareTo(object2.getCity());
            }
        } );
        
        callback.onResult(new EmptySingleEntity(), data);
    }

}
