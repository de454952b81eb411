/*
 * Pages through recently played items from the server. get loads the first page from the
 * constructor URL, remembers the returned header, may schedule an ad and relays the page. getNext
 * then requests the header's next-list URL and replaces the stored header, so each call advances
 * one page. hasNext reads the end-of-list flag of the latest header, which ties paging to the
 * results already received.
 */
package com.mirabex.univision.list.accessors;

import android.content.Intent;
import android.os.Handler;

import com.mirabex.univision.AdActivity;
import com.mirabex.univision.model.RecentlyPlayed;
import com.mirabex.univision.model.RecentlyPlayedHeader;
import com.mirabex.uv.api.MirabexHttpUtils;
import com.mirabex.uv.controller.Kernel;
import com.norvazo.api.ListAsyncCallback;
import com.norvazo.utils.StringUtils;
import com.norvazo.widget.extended.BaseExtendedActivity;
import com.norvazo.widget.list.DataAccessor;

import java.util.List;

public class RecentlyPlayedDataAccessor implements DataAccessor<RecentlyPlayedHeader, RecentlyPlayed> {

    private String url;
    private final Handler handler;
    private final BaseExtendedActivity activity;
    /**
     * Null until the first get or getNext result arrives. hasNext and getNext dereference it, so
     * get must have delivered a result before either is called.
     */
    private RecentlyPlayedHeader currentHeader;
    
    public RecentlyPlayedDataAccessor(String url, Handler handler, BaseExtendedActivity activity) {
        this.url = url;
        this.handler = handler;
        this.activity = activity;
    }
    
    @Override
    public boolean hasNext() {
        return !currentHeader.isEndOfList();
    }

    @Override
    public void getNext(final ListAsyncCallback<RecentlyPlayedHeader, RecentlyPlayed> callback) {
        // Uses the next-list URL from the stored header, not url, so the starting URL is requested
        // only by get. No ad is launched here; only get does that.
        MirabexHttpUtils.getRecentlyPlayed(currentHeader.getNextListUrl(), Kernel.get().getLanguage(), new ListAsyncCallback<RecentlyPlayedHeader, RecentlyPlayed>(RecentlyPlayedHeader.template, RecentlyPlayed.template) {
            @Override
            public void onResult(RecentlyPlayedHeader single, List<RecentlyPlayed> data) {
                // The new header is stored before the result is relayed, so a hasNext call made
                // inside the caller's callback already sees the new page's end-of-list flag.
                RecentlyPlayedDataAccessor.this.currentHeader = single;
                callback.onResult(single, data);
            }
            
            @Override
            public void onError(String s, Throwable e) {
                callback.onError(s, e);
            }
        });
    }

    @Override
    public boolean hasPrev() {
        return false;
    }

    @Override
    public void getPrev(ListAsyncCallback<RecentlyPlayedHeader, RecentlyPlayed> callback) {
    }

    @Override
    public void get(final ListAsyncCallback<RecentlyPlayedHeader, RecentlyPlayed> callback) {
        MirabexHttpUtils.getRecentlyPlayed(url, Kernel.get().getLanguage(), new ListAsyncCallback<RecentlyPlayedHeader, RecentlyPlayed>(RecentlyPlayedHeader.template, RecentlyPlayed.template) {
            @Override
            public void onResult(final RecentlyPlayedHeader single, List<RecentlyPlayed> data) {
                // Stored first for the same reason as in getNext. Calling get again also resets
                // paging to the first page's header.
                RecentlyPlayedDataAccessor.this.currentHeader = single;
                
                if (StringUtils.isNotEmpty(single.getAdUrl())) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(activity, AdActivity.class);
                            intent.putExtra("contentImageUrl", single.getAdUrl());
                            intent.putExtra("contentUrl", single.getAdClickUrl());
                            intent.putExtra("contentImageMd5", single.getAdMd5());
                            activity.launchActivity("AD-ACTIVITY", intent);
                        }
                    });
                }
                
                callback.onResult(single, data);
            }
            
            @Override
            public void onError(String s, Throwable e) {
                callback.onError(s, e);
            }
        });
    }

}
