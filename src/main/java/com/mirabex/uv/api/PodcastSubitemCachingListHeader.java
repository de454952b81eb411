/*
 * Plugs the podcast list envelope into CachingListHeader. It picks "get_podcasts_srv" as the root
 * when present and otherwise "root", the same choice PodcastSubitem.parseList makes. It also
 * creates further headers of this same subclass.
 */
package com.mirabex.uv.api;

import org.json.JSONObject;

public class PodcastSubitemCachingListHeader extends CachingListHeader {

    private static final String PODCAST_ROOT = "get_podcasts_srv";
    private static final String SHOW_ROOT = "root";

    public static PodcastSubitemCachingListHeader template = new PodcastSubitemCachingListHeader();

    public PodcastSubitemCachingListHeader() {
    }

    public PodcastSubitemCachingListHeader(long cachePeriod, String cachePollUrl) {
        super(cachePeriod, cachePollUrl);
    }

    @Override
    protected String getRootElementName(JSONObject sourceElement) {
        return sourceElement.has(PODCAST_ROOT) ? PODCAST_ROOT : SHOW_ROOT;
    }

    @Override
    protected CachingListHeader createListHeader(long cachePeriod, String cachePollUrl) {
        // Returns this subclass so headers created from cache settings keep the podcast root
        // selection above.
        return new PodcastSubitemCachingListHeader(cachePeriod, cachePollUrl);
    }
}
