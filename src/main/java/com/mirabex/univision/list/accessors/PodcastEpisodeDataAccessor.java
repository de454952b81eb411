/*
 * Fetches the episodes for one podcast URL through MirabexHttpUtils, using the current Kernel
 * language, and passes the header and episode list straight to the caller's callback. There is no
 * ad handling, stored state or paging, since hasNext and hasPrev return false.
 */
package com.mirabex.univision.list.accessors;

import com.mirabex.univision.model.PodcastEpisode;
import com.mirabex.univision.model.PodcastEpisodeHeader;
import com.mirabex.uv.api.MirabexHttpUtils;
import com.mirabex.uv.controller.Kernel;
import com.norvazo.api.ListAsyncCallback;
import com.norvazo.widget.list.DataAccessor;

import java.util.List;

public class PodcastEpisodeDataAccessor implements DataAccessor<PodcastEpisodeHeader, PodcastEpisode> {

    private String url;
    
    public PodcastEpisodeDataAccessor(String url) {
        this.url = url;
    }
    
    @Override
    public boolean hasNext() {
        return false;
    }

    @Override
    public void getNext(ListAsyncCallback<PodcastEpisodeHeader, PodcastEpisode> callback) {
    }

    @Override
    public boolean hasPrev() {
        return false;
    }

    @Override
    public void getPrev(ListAsyncCallback<PodcastEpisodeHeader, PodcastEpisode> callback) {
    }

    @Override
    public void get(final ListAsyncCallback<PodcastEpisodeHeader, PodcastEpisode> callback) {
        // The wrapping callback only relays: results and errors reach the caller unchanged. The
        // template objects passed to its constructor come from the episode model classes.
        MirabexHttpUtils.getUnivisionPodcastEpisodes(url, Kernel.get().getLanguage(), new ListAsyncCallback<PodcastEpisodeHeader, PodcastEpisode>(PodcastEpisodeHeader.template, PodcastEpisode.template) {
            @Override
            public void onResult(PodcastEpisodeHeader single, List<PodcastEpisode> data) {
                callback.onResult(single, data);
            }
            @Override
            public void onError(String s, Throwable e) {
                callback.onError(s, e);
            }
        });
    }

}
