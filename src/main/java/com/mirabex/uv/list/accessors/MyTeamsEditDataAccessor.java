/*
 * Fetches the team list with the cookies from Kernel and returns it as plain MyTeams items under
 * an empty header. It skips the second request that MyTeamsDataAccessor makes to join full team
 * data.
 */
package com.mirabex.uv.list.accessors;

import com.mirabex.uv.api.MirabexHttpUtils;
import com.mirabex.uv.api.EmptySingleEntity;
import com.mirabex.uv.api.MyTeams;
import com.mirabex.uv.controller.Kernel;
import com.norvazo.api.ListAsyncCallback;
import com.norvazo.widget.list.DataAccessor;

/**
 * Data accessor for MyTeams API (for editing, will get it separate, not joined with full team info).
 */
public class MyTeamsEditDataAccessor implements DataAccessor<EmptySingleEntity, MyTeams> {

    @Override
    public void get(ListAsyncCallback<EmptySingleEntity, MyTeams> callback) {
        // Cookies are read on each call, so a later get uses whatever Kernel holds at that time.
        MirabexHttpUtils.getMyTeams(Kernel.get().getCookies(), callback);
    }

    @Override
    public void getNext(ListAsyncCallback<EmptySingleEntity, MyTeams> callback) {

    }

    @Override
    public void getPrev(ListAsyncCallback<EmptySingleEntity, MyTeams> callback) {

    }

    @Override
    public boolean hasNext() {
        return false;
    }

    @Override
    public boolean hasPrev() {
        return false;
    }

}
