/*
 * Parses a podcast list response into entries that are either regular podcasts or ad banners.
 * parseList, called on template, reads the top-level items array and builds one Podcast per
 * element. The private constructor picks the kind by whether banner_id is present and fills only
 * that kind's fields, leaving the other kind's fields null or zero. Each entry gets its own
 * ImageCache for its artwork.
 */
package com.mirabex.univision.model;

import com.norvazo.api.ListEntity;
import com.norvazo.utils.ImageCache;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Podcast implements ListEntity {

    private static final String ITEMS = "items";

    private static final String BANNER_ID = "banner_id";

    private String podcastId;
    private String line1;
    private String line2;
    private String line3;
    private String imageUrl;
    private String nextScreenUrl;

    private boolean isAd;

    private String bannerId;
    private String bannerMd5;
    private String bannerContent;
    private int width;
    private int height;
    private String atnType;
    private String clickUrl;

    private ImageCache<String> imageCache;

    public static Podcast template = new Podcast();

    private Podcast() {
    }

    private Podcast(JSONObject jObject) throws JSONException {
        imageCache = new ImageCache<String>();

        // An element with banner_id is treated as an ad even if it also carries podcast fields;
        // width and height default to -1 when absent, while the other banner keys are required.
        if (jObject.has(BANNER_ID)) {
            isAd = true;

            bannerId = jObject.getString("banner_id");
            bannerContent = jObject.getString("banner_content");
            bannerMd5 = jObject.getString("banner_md5");
            width = jObject.optInt("width", -1);
            height = jObject.optInt("height", -1);
            atnType = jObject.getString("atn_type");
            clickUrl = jObject.getString("click_url");

        } else {
            // Regular entries require all six keys; a single missing key throws JSONException and
            // fails the whole parseList call, not just this element.
            isAd = false;

            podcastId = jObject.getString("podcast_id");
            line1 = jObject.getString("line1");
            line2 = jObject.getString("line2");
            line3 = jObject.getString("line3");
            imageUrl = jObject.getString("img_url");
            nextScreenUrl = jObject.getString("nxt_scrn_url");
        }
    }

    @Override
    public List<ListEntity> parseList(String source) throws Exception {
        JSONObject json = new JSONObject(source);

        List<ListEntity> result = new ArrayList<ListEntity>();

        // A response without an items key gives an empty list rather than an error.
        if (!json.has(ITEMS)) {
            return result;
        }

        JSONArray items = json.getJSONArray(ITEMS);

        for (int i = 0; i < items.length(); i++) {
            JSONObject object = items.getJSONObject(i);
            result.add(new Podcast(object));
        }

        return result;
    }

    public String getPodcastId() {
        return podcastId;
    }

    public String getLine1() {
        return line1;
    }

    public String getLine2() {
        return line2;
    }

    public String getLine3() {
        return line3;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getNextScreenUrl() {
        return nextScreenUrl;
    }

    /**
     * Callers should check this before reading fields, since only the fields of the detected kind
     * are set.
     */
    public boolean isAd() {
        return isAd;
    }

    public String getBannerId() {
        return bannerId;
    }

    public String getClickUrl() {
        return clickUrl;
    }

    public String getAtnType() {
        return atnType;
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    public String getBannerMd5() {
        return bannerMd5;
    }

    public String getBannerContent() {
        return bannerContent;
    }

    public ImageCache<String> getImageCache() {
        return imageCache;
    }
}
