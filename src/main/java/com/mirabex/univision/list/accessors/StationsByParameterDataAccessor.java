/*
 * Filters the station list given at construction to the stations matching one genre or, failing
 * that, one city. It sorts the matches and hands them to the callback synchronously, without
 * paging. The genre filter applies whenever genre is non-empty, so city is consulted only when
 * genre is empty.
 */
package com.mirabex.univision.list.accessors;

import com.mirabex.univision.model.Station;
import com.mirabex.uv.api.EmptySingleEntity;
import com.norvazo.api.ListAsyncCallback;
import com.norvazo.logging.LogFactory;
import com.norvazo.utils.StringUtils;
import com.norvazo.widget.list.DataAccessor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class StationsByParameterDataAccessor implements DataAccessor<EmptySingleEntity, Station> {
    
    private final List<Station> stations;
    private final String genre;
    private final String city;
    
    public StationsByParameterDataAccessor(List<Station> stations, String genre, String city) {
        this.stations = stations;
        this.genre = genre;
        this.city = city;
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
        
        // For example, with genre Rock and city Miami the filter is Rock and Miami is ignored.
        // With an empty genre and city Miami, the filter is Miami.
        if (StringUtils.isNotEmpty(genre)) {
            for(int j = 0; j < stations.size(); j ++) {
                Station station = stations.get(j);
                // Each station's genre is logged while scanning, and a marker line follows for
                // each match.
                LogFactory.get().i(StationsByParameterDataAccessor.class, "Genre = " + station.getGenre());
                if (station.getGenre().equals(genre)) {
                    LogFactory.get().i(StationsByParameterDataAccessor.class, "+++");
                    data.add(station);
                }
            }
            
            // Every kept station has the same genre, so all comparisons return zero. Because
            // Collections.sort is stable, the input order survives.
            Collections.sort(data, new Comparator<Station>() {
                public int compare(final Station object1, final Station object2) {
                    return object1.getGenre().compareTo(object2.getGenre());
                }
            } );
        }
        else {
            for(int j = 0; j < stations.size(); j ++) {
                Station station = stations.get(j);
                // equals compares exactly and is case-sensitive, so a null city matches no station
                // and yields an empty list. The sort below keeps input order for the same reason
                // as in the genre branch.
                if (station.getCity().equals(city)) {
                    data.add(station);
                }
            }
            
            Collections.sort(data, new Comparator<Station>() {
                public int compare(final Station object1, final Station object2) {
                    return object1.getCity().compareTo(object2.getCity());
                }
            } );
        }

        callback.onResult(new EmptySingleEntity(), data);
    }

}
