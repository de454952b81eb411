/*
 * A CachingListHeader for the Twitter feed. It always names "getTwitter" as the root element,
 * whatever source element is passed, which is the same key Twitter.parseList reads. It builds new
 * headers of its own type from a cache period and a poll URL.
 */
package com.mirabex.uv.api;

import org.json.JSONObject;

/**
 * Class represents cache header for twitter feed
 */
public class TwitterCachingListHeader extends CachingListHeader {

    public static TwitterCachingListHeader template = new TwitterCachingListHeader();

    public TwitterCachingListHeader() {
    }

    public TwitterCachingListHeader(long cachePeriod, String cacheUrl) {
        super(cachePeriod, cacheUrl);
    }

    @Override
    protected String getRootElementName(JSONObject sourceElement) {
        return "getTwitter";
    }

    @Override
    protected CachingListHeader createListHeader(long cachePeriod, String cachePollUrl) {
        return new TwitterCachingListHeader(cachePeriod, cachePollUrl);
    }
}
