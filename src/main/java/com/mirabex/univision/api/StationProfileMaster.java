/*
 * Builds a station profile from a JSON object with three optional groups: overlay, pre-roll video
 * and splash image. Each group is switched on only when its URL key holds a non-empty string. The
 * JSON constructor fills the overlay and pre-roll objects and their has-flags. parseEntity turns
 * raw text into a new instance through that constructor.
 */
package com.mirabex.univision.api;

import com.norvazo.api.SingleEntity;
import com.norvazo.logging.LogFactory;
import com.norvazo.utils.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class StationProfileMaster implements SingleEntity {

    private static final String ROOT = "root";

    private static final String OVERLAY_URL = "overlay_url";
    private static final String OVERLAY_CLICK_URL = "overlay_click_url";
    private static final String OVERLAY_ID = "overlay_id";
    private static final String OVERLAY_MD5 = "overlay_md5";
    private static final String OVERLAY_FROM_TOP = "overlay_from_top";
    private static final String OVERLAY_FROM_RIGHT = "overlay_from_right";
    private static final String OVERLAY_RESIZE_SMALL = "overlay_resize_small";
    private static final String OVERLAY_RESIZE_MEDIUM = "overlay_resize_medium";
    private static final String OVERLAY_NAME = "overlay_name";

    private static final String VIDEO_CTRL = "pre_roll_video_ctrl";
    private static final String VIDEO_URL = "pre_roll_video_url";
    private static final String VIDEO_ID = "pre_roll_video_id";
    private static final String VIDEO_LOG = "pre_roll_video_log";
    private static final String VIDEO_MD5 = "pre_roll_video_md5";

    private static final String SPLASH_SCREEN_WIDE_URL = "splash_scrn_url";

    /**
     * Made by the protected empty constructor, so it holds only the field defaults: placeholder
     * Overlay and PrerollVideo objects and all flags false.
     */
    public static final StationProfileMaster template = new StationProfileMaster();

    protected StationProfileMaster() {
    }

    /**
     * Field initializers run before this body, so a group whose URL key is absent or empty keeps
     * its default object and a false flag. Overlay keys are read leniently: optString falls back
     * to an empty string and optInt to 0 when a key is absent or not numeric.
     */
    public StationProfileMaster(JSONObject json) throws JSONException {

        String temp = json.optString(OVERLAY_URL);
        if (StringUtils.isNotEmpty(temp)) {
            LogFactory.get().e(StationProfileMaster.class, temp);

            String overlay_id = json.optString(OVERLAY_ID, "");

            String overlay_url = json.optString(OVERLAY_URL, "");

            String overlay_click_url = json.optString(OVERLAY_CLICK_URL);

            String overlay_md5 = json.optString(OVERLAY_MD5, "");

            int overlay_from_top = json.optInt(OVERLAY_FROM_TOP, 0);
            int overlay_from_right = json.optInt(OVERLAY_FROM_RIGHT, 0);
            int overlay_resize_small = json.optInt(OVERLAY_RESIZE_SMALL, 0);
            int overlay_resize_medium = json.optInt(OVERLAY_RESIZE_MEDIUM, 0);
            String overlay_name = json.optString(OVERLAY_NAME, "");

            overlay = new Overlay(overlay_id, overlay_url, overlay_md5, overlay_click_url, 0,
                    overlay_from_top, overlay_from_right, overlay_resize_small, overlay_resize_medium, overlay_name,
                    "0", "", "0");
            hasOverlay = true;
        }

        // Once the pre-roll URL is present, the id, md5, log and control keys are read with
        // getString. getString throws JSONException for an absent key, so the whole constructor
        // fails instead of building a partial video.
        temp = json.optString(VIDEO_URL);
        if (StringUtils.isNotEmpty(temp)) {
            String id = json.getString(VIDEO_ID);
            String url = json.getString(VIDEO_URL);
            String md5 = json.getString(VIDEO_MD5);
            String log = json.getString(VIDEO_LOG);

            String ctrl = json.getString(VIDEO_CTRL);

            prerollVideo = new PrerollVideo(id, url, md5, log, ctrl);
            hasPrerollVideo = true;
        }

        // Only the presence of a splash image URL is recorded; the URL itself is kept in no field.
        temp = json.optString(SPLASH_SCREEN_WIDE_URL);
        if (StringUtils.isNotEmpty(temp)) {
            hasSplashImage = true;
        }
    }

    /**
     * Delegates to the JSON constructor, so malformed text or an incomplete pre-roll group makes
     * this throw. The receiver's fields are not read, so calling it on the template yields an
     * independent instance.
     */
    @Override
    public SingleEntity parseEntity(String data) throws Exception {
        JSONObject object = new JSONObject(data);

        return new StationProfileMaster(object);
    }

    private Overlay overlay = new Overlay();
    private boolean hasOverlay = false;
    private PrerollVideo prerollVideo = new PrerollVideo();
    private boolean hasPrerollVideo = false;
    /**
     * The JSON constructor never fills the splash video; it and hasSplashVideo change only through
     * their setters.
     */
    private PrerollVideo splashVideo = new PrerollVideo();
    private boolean hasSplashVideo = false;
    private boolean hasSplashImage = false;

    public Overlay getOverlay() {
        return overlay;
    }

    public void setOverlay(Overlay overlay) {
        this.overlay = overlay;
    }

    public boolean isHasOverlay() {
        return hasOverlay;
    }

    public void setHasOverlay(boolean hasOverlay) {
        this.hasOverlay = hasOverlay;
    }

    public PrerollVideo getVideo() {
        return prerollVideo;
    }

    public void setVideo(PrerollVideo video) {
        this.prerollVideo = video;
    }

    public boolean isHasPrerollVideo() {
        return hasPrerollVideo;
    }

    public void setHasPrerollVideo(boolean hasVideo) {
        this.hasPrerollVideo = hasVideo;
    }

    public PrerollVideo getSplashVideo() {
        return splashVideo;
    }

    public void setSplashVideo(PrerollVideo splashVideo) {
        this.splashVideo = splashVideo;
    }

    public boolean isHasSplashVideo() {
        return hasSplashVideo;
    }

    public void setHasSplashVideo(boolean hasSplashVideo) {
        this.hasSplashVideo = hasSplashVideo;
    }

    public boolean isHasSplashImage() {
        return hasSplashImage;
    }

    public void setHasSplashImage(boolean hasSplashImage) {
        this.hasSplashImage = hasSplashImage;
    }

}
