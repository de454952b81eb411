/*
 * Adapts a single-object favorites request to the list interface. The MyFavorite object fetched
 * from the URL becomes the list header, and the item list is always empty.
 */
package com.mirabex.uv.list.accessors;

import com.mirabex.uv.api.MirabexHttpUtils;
import com.mirabex.uv.api.EmptyListEntity;
import com.mirabex.uv.api.MyFavorite;
import com.norvazo.api.ListAsyncCallback;
import com.norvazo.api.SingleAsyncCallback;
import com.norvazo.widget.list.DataAccessor;

import java.util.Collections;

/**
 * MyFavoriteDataAccessor.
 */
public class MyFavoriteDataAccessor implements DataAccessor<MyFavorite, EmptyListEntity> {

    private String url;

    /**
     * Constructor.
     * @param url API request url
     */
    public MyFavoriteDataAccessor(String url) { this.url = url; }

    @Override
    public void get(final ListAsyncCallback<MyFavorite, EmptyListEntity> callback) {
        // A SingleAsyncCallback built from the MyFavorite template receives the response, and
        // errors pass to the caller unchanged.
        MirabexHttpUtils.getMyFavorite(url, new SingleAsyncCallback<MyFavorite>(MyFavorite.template) {
            @Override
            public void onError(String error, Throwable ex) {
                callback.onError(error, ex);
            }

            @Override
            public void onResult(MyFavorite myFavorite) {
                // The caller gets the favorites as the header plus an empty, immutable list, so
                // all the data sits in the header.
                callback.onResult(myFavorite, Collections.<EmptyListEntity>emptyList());
            }
        });
    }

    @Override
    public void getNext(ListAsyncCallback<MyFavorite, EmptyListEntity> callback) {

    }

    @Override
    public void getPrev(ListAsyncCallback<MyFavorite, EmptyListEntity> callback) {

    }

    @Override
    public boolean hasNext() { return false; }

    @Override
    public boolean hasPrev() { return false; }

}
