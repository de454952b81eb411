/*
 * Parses one podcast show's details from a JSON response. parseEntity on the shared template
 * unwraps the "root" object and passes it to the JSON constructor. That constructor reads six
 * required strings and an alpha integer, and any missing key ends in a JSONException. The info
 * text colour is read leniently and falls back to white.
 */
package com.mirabex.uv.api;

import android.graphics.Color;

import com.norvazo.api.Entity;
import com.norvazo.api.SingleEntity;
import com.norvazo.logging.LogFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class PodcastDetails implements Entity, SingleEntity {

    private static final String ROOT = "root";

    private static final String PODCAST_SHOW_ID = "podcast_show_id";
    private static final String SHOW_NAME = "show_name";
    private static final String DISPLAY_ARTIST = "display_artist";
    private static final String AUDIO_SRC = "audio_src";
    private static final String COVER_ART_LARGE = "cover_art_lg";
    private static final String MORE_INFO = "more_info";
    private static final String INFO_TEXT_COLOR = "info_txt_clr";
    private static final String INFO_TEXT_COLOR_ALPHA = "info_txt_alpha";

    /**
     * Empty instance built with the no-arg constructor, used to reach parseEntity; its own getters
     * return null and zero.
     */
    public static final PodcastDetails template = new PodcastDetails();

    private String podcastShowId;
    private String showName;
    private String displayArtist;
    private String audioSrc;
    private String coverArtLarge;
    private String moreInfo;
    private int infoTextColor;
    private int infoTextColorAlpha;

    public String getPodcastShowId() {
        return podcastShowId;
    }

    public String getShowName() {
        return showName;
    }

    public String getAudioSrc() {
        return audioSrc;
    }

    public String getCoverArtLarge() {
        return coverArtLarge;
    }

    public String getMoreInfo() {
        return moreInfo;
    }

    public int getInfoTextColor() {
        return infoTextColor;
    }

    public int getInfoTextColorAlpha() {
        return infoTextColorAlpha;
    }

    /**
     * Every getString and getInt here throws JSONException when its key is absent, so one missing
     * field rejects the whole object; only the colour goes through the lenient parseColor.
     */
    public PodcastDetails(JSONObject root) throws JSONException {
        podcastShowId = root.getString(PODCAST_SHOW_ID);
        showName = root.getString(SHOW_NAME);
        displayArtist = root.getString(DISPLAY_ARTIST);
        audioSrc = root.getString(AUDIO_SRC);
        coverArtLarge = root.getString(COVER_ART_LARGE);
        moreInfo = root.getString(MORE_INFO);
        infoTextColor = parseColor(root, INFO_TEXT_COLOR);
        // Read with getInt, so unlike the colour, a missing or non-numeric alpha throws instead of
        // falling back.
        infoTextColorAlpha = root.getInt(INFO_TEXT_COLOR_ALPHA);
    }

    public PodcastDetails() {
    }

    /**
     * The feed gives hex without '#', so it is prefixed, e.g. "FF0000" becomes "#FF0000", opaque
     * red. A missing key or unparsable hex is logged and gives Color.WHITE instead of an
     * exception.
     */
    private int parseColor(JSONObject root, String elementName) {
        int result = Color.WHITE;
        try {
            String color = '#' + root.getString(elementName);
            result = Color.parseColor(color);
        } catch (Exception e) {
            LogFactory.get().e(ChannelProfile.class, "", e);
        }

        return result;
    }

    @Override
    public SingleEntity parseEntity(String data) throws Exception {
        // Expects a body shaped like {"root": {...}}; a missing "root" throws before any field is
        // read.
        JSONObject root = new JSONObject(data).getJSONObject(ROOT);
        return new PodcastDetails(root);
    }

    public String getDisplayArtist() {
        return displayArtist;
    }
}
