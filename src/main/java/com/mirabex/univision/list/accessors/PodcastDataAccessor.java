/*
 * Loads one page of podcasts from a URL through MirabexHttpUtils, in the current Kernel language,
 * and relays it to the caller's callback. When the returned header names an ad, it also schedules
 * AdActivity on the given handler, passing the ad image URL, click URL and image MD5 as intent
 * extras. hasNext and hasPrev return false, so only get fetches data.
 */
package com.mirabex.univision.list.accessors;

import android.content.Intent;
import android.os.Handler;

import com.mirabex.univision.AdActivity;
import com.mirabex.univision.model.Podcast;
import com.mirabex.univision.model.PodcastHeader;
import com.mirabex.uv.api.MirabexHttpUtils;
import com.mirabex.uv.controller.Kernel;
import com.norvazo.api.ListAsyncCallback;
import com.norvazo.utils.StringUtils;
import com.norvazo.widget.extended.BaseExtendedActivity;
import com.norvazo.widget.list.DataAccessor;

import java.util.List;

public class PodcastDataAccessor implements DataAccessor<PodcastHeader, Podcast> {

    private String url;
    private final Handler handler;
    private final BaseExtendedActivity activity;
    
    public PodcastDataAccessor(String url, Handler handler, BaseExtendedActivity activity) {
        this.url = url;
        this.handler = handler;
        this.activity = activity;
    }
    
    @Override
    public boolean hasNext() {
        return false;
    }

    @Override
    public void getNext(ListAsyncCallback<PodcastHeader, Podcast> callback) {
    }

    @Override
    public boolean hasPrev() {
        return false;
    }

    @Override
    public void getPrev(ListAsyncCallback<PodcastHeader, Podcast> callback) {
    }

    @Override
    public void get(final ListAsyncCallback<PodcastHeader, Podcast> callback) {
        MirabexHttpUtils.getUnivisionPodcasts(url, Kernel.get().getLanguage(), new ListAsyncCallback<PodcastHeader, Podcast>(PodcastHeader.template, Podcast.template) {
            @Override
            public void onResult(final PodcastHeader single, List<Podcast> data) {

                if (StringUtils.isNotEmpty(single.getAdUrl())) {
                    // Posting to the handler runs the launch later on the handler's thread. The
                    // caller's callback does not wait for it and receives the result straight
                    // after posting.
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

                // The header and list are forwarded unchanged, whether or not an ad was scheduled.
                callback.onResult(single, data);
            }
            
            @Override
            public void onError(String s, Throwable e) {
                // Errors reach the caller with their message and cause unchanged.
                callback.onError(s, e);
            }
        });
    }

}
