/*
 * Builds the full teams view in two chained requests. First the team list is fetched with the
 * cookies from Kernel, then that list is sent to a second request that returns one MyTeamsFull
 * object. The caller receives that object as the list header with an empty item list. An error
 * from either step reaches the same caller callback.
 */
package com.mirabex.uv.list.accessors;

import com.mirabex.uv.api.MirabexHttpUtils;
import com.mirabex.uv.api.EmptyListEntity;
import com.mirabex.uv.api.EmptySingleEntity;
import com.mirabex.uv.api.MyTeams;
import com.mirabex.uv.api.MyTeamsFull;
import com.mirabex.uv.controller.Kernel;
import com.norvazo.api.ListAsyncCallback;
import com.norvazo.api.SingleAsyncCallback;
import com.norvazo.widget.list.DataAccessor;

import java.util.Collections;
import java.util.List;

/**
 * Data accessor for MyTeams API.
 */
public class MyTeamsDataAccessor implements DataAccessor<MyTeamsFull, EmptyListEntity> {

    @Override
    public void get(final ListAsyncCallback<MyTeamsFull, EmptyListEntity> callback) {
        // The first request's empty header is dropped; only its MyTeams items move on to the
        // second request.
        MirabexHttpUtils.getMyTeams(Kernel.get().getCookies(), new ListAsyncCallback<EmptySingleEntity, MyTeams>(EmptySingleEntity.template, MyTeams.template) {
            @Override
            public void onError(String error, Throwable ex) {
                callback.onError(error, ex);
            }

            @Override
            public void onResult(EmptySingleEntity emptySingleEntity, List<MyTeams> myTeamses) {
                // Runs only after the first request succeeds. If it fails, the caller never sees
                // the list from the first step.
                MirabexHttpUtils.getMyTeamsFull(myTeamses, new SingleAsyncCallback<MyTeamsFull>(MyTeamsFull.template) {
                    @Override
                    public void onError(String error, Throwable ex) {
                        callback.onError(error, ex);
                    }

                    @Override
                    public void onResult(MyTeamsFull myTeamsFull) {
                        callback.onResult(myTeamsFull, Collections.<EmptyListEntity>emptyList());
                    }
                });
            }
        });
    }

    @Override
    public void getNext(ListAsyncCallback<MyTeamsFull, EmptyListEntity> callback) {

    }

    @Override
    public void getPrev(ListAsyncCallback<MyTeamsFull, EmptyListEntity> callback) {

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
