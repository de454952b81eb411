/*
 * Loads one page of videos from a URL through MirabexHttpUtils, in the current Kernel language,
 * and relays it to the caller. If the header names an ad and the page holds at least one video,
 * AdActivity is scheduled on the given handler with the ad's image URL, click URL and image MD5.
 * hasNext returns false, so no further pages are requested.
 */
package com.mirabex.univision.list.accessors;

import android.content.Intent;
import android.os.Handler;

import com.mirabex.univision.AdActivity;
import com.mirabex.univision.model.Video;
import com.mirabex.univision.model.VideoHeader;
import com.mirabex.uv.api.MirabexHttpUtils;
import com.mirabex.uv.controller.Kernel;
import com.norvazo.api.ListAsyncCallback;
import com.norvazo.utils.StringUtils;
import com.norvazo.widget.extended.BaseExtendedActivity;
import com.norvazo.widget.list.DataAccessor;

import java.util.List;

public class VideoDataAccessor implements DataAccessor<VideoHeader, Video> {

    private String url;
    private final Handler handler;
    private final BaseExtendedActivity activity;
    private VideoHeader currentHeader;
    
    public VideoDataAccessor(String url, Handler handler, BaseExtendedActivity activity) {
        this.url = url;
        this.handler = handler;
        this.activity = activity;
    }
    
    @Override
    public boolean hasNext() {
        return false;
    }

    @Override
    public void getNext(ListAsyncCallback<VideoHeader, Video> callback) {
    }

    @Override
    public boolean hasPrev() {
        return false;
    }

    @Override
    public void getPrev(ListAsyncCallback<VideoHeader, Video> callback) {
    }

    @Override
    public void get(final ListAsyncCallback<VideoHeader, Video> callback) {
        MirabexHttpUtils.getVideo(url, Kernel.get().getLanguage(), new ListAsyncCallback<VideoHeader, Video>(VideoHeader.template, Video.template) {
            
            @Override
            public void onResult(final VideoHeader single, List<Video> data) {
                // The header from the latest result is kept in currentHeader, and each call to get
                // overwrites it.
                VideoDataAccessor.this.currentHeader = single;
                
                // Unlike the podcast and recently-played loaders, an empty video list suppresses
                // the ad. With an ad URL but zero videos, nothing is posted and only the empty
                // list is relayed.
                if (StringUtils.isNotEmpty(single.getAdUrl()) && data.size() > 0) {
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
                
                // Runs right after posting, without waiting for the posted ad launch to execute.
                callback.onResult(single, data);
            }
            
            @Override
            public void onError(String s, Throwable e) {
                callback.onError(s, e);
            }
        });
    }

}
