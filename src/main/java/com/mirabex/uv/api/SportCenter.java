/*
 * Parses a JSON response into one record of three stream URLs: an audio URL and a high and a low
 * video URL. The shared template instance exists only to call parseEntity. That method takes the
 * object at "root" and then "item_0" and hands it to the JSON constructor.
 */
package com.mirabex.uv.api;

import com.norvazo.api.SingleEntity;

import org.json.JSONException;
import org.json.JSONObject;

public class SportCenter implements SingleEntity {

    private final static String ROOT = "root";
    private final static String RADIO = "sc_audio_url";
    private final static String HI_VIDEO = "sc_video_hi_url";
    private final static String LO_VIDEO = "sc_video_lo_url";

    public final static SportCenter template = new SportCenter();

    private String streamUrl;
    private String hiVideoUrl;
    private String loVideoUrl;

    /**
     * Each key is read with getString, so a missing key throws JSONException and no partial object
     * is returned.
     */
    public SportCenter(JSONObject root) throws JSONException {
        streamUrl = root.getString(RADIO);
        hiVideoUrl = root.getString(HI_VIDEO);
        loVideoUrl = root.getString(LO_VIDEO);
    }

    public SportCenter() {
    }

    public String getStreamUrl() {
        return streamUrl;
    }

    public String getHiVideoUrl() {
        return hiVideoUrl;
    }

    public String getLoVideoUrl() {
        return loVideoUrl;
    }

    public SingleEntity parseEntity(String xml) throws Exception {
        JSONObject root = new JSONObject(xml);
        root = root.getJSONObject(ROOT).getJSONObject("item_0");
        return new SportCenter(root);
    }


}
