package com.mirabex.uv.list.accessors;

import com.mirabex.uv.api.EmptySingleEntity;
import com.mirabex.uv.api.NavigationButtonData;
import com.mirabex.uv.api.NavigationControl;
import com.mirabex.uv.list.items.NavigationCommandGroup;
import com.norvazo.api.ListAsyncCallback;
import com.norvazo.widget.list.DataAccessor;

import java.util.ArrayList;
import java.util.List;

/**
 * Navigation Button Groups Accessor
 *
 * Utility class for displaying navigation button groups in a 2-3 page horizontal list
 *
 */
public class NavigationButtonGroupsAccessor implements DataAccessor<EmptySingleEntity, NavigationCommandGroup> {

    /**
     * Holds groups of at most six buttons each, in input order. For example, 14 buttons give
     * groups of 6, 6 and 2.
     */
    private List<NavigationCommandGroup> list = new ArrayList<>();
    private int current;

    public NavigationButtonGroupsAccessor(List<NavigationButtonData> data, NavigationControl owner) {
        NavigationCommandGroup group = new NavigationCommandGroup(owner);
        int buttonsAdded = 0;
        for ( int i = 0; i < data.size(); i++ ) {
            // A group is closed before every sixth button is added. The i > 0 check stops the
            // first, still empty group from being stored.
            if ( i > 0 && i % 6 == 0) {
                list.add(group);
                group = new NavigationCommandGroup(owner);
                buttonsAdded = 0;
            }
            group.addButton(data.get(i));
            buttonsAdded++;
        }
        // Stores the last group, whether full or partial. With no buttons, nothing is added.
        if ( buttonsAdded > 0 ) {
            list.add(group);
        }
        current = 0;
    }

    @Override
    public void get(ListAsyncCallback<EmptySingleEntity, NavigationCommandGroup> callback) {
        callback.onResult(new EmptySingleEntity(), getList());
    }

    /**
     * Returns up to three groups around current: the previous, the current and the next, where
     * they exist. For example, current 0 of 3 gives groups 0 and 1, and no buttons give none.
     */
    private List<NavigationCommandGroup> getList() {
        List<NavigationCommandGroup> result = new ArrayList<>();
        if ( current-1 >= 0 )
            result.add(list.get(current-1));
        if ( current < list.size() )
            result.add(list.get(current));
        if ( current+1 < list.size() )
            result.add(list.get(current+1));
        return result;
    }

    @Override
    public void getNext(ListAsyncCallback<EmptySingleEntity, NavigationCommandGroup> callback) {
        // Moves one group forward. getList needs current to stay inside the list, which is what
        // hasNext reports.
        current++;
        callback.onResult(new EmptySingleEntity(), getList());
    }

    @Override
    public void getPrev(ListAsyncCallback<EmptySingleEntity, NavigationCommandGroup> callback) {
        current--;
        callback.onResult(new EmptySingleEntity(), getList());
    }

    @Override
    public boolean hasNext() { return list == null ? false : (current+1<list.size()); }

    @Override
    public boolean hasPrev() { return current-1>=0; }

    /**
     * Get the total number of button groups.
     * @return number of groups
     */
    public int getFullCount() {
        int result = 0;
        if ( list != null )
            result = list.size();
        return result;
    }

    /**
     * Set current item
     * @param current new current index
     */
    public void setCurrent(int current) {
        // No range check is done here. getList needs 0 <= current < number of groups.
        this.current = current;
    }

}
