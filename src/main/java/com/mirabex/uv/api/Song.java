/*
 * Parses the currently playing track from a get_curr_playing_srv response. The constructor first
 * lets SongInfo read the shared song fields, then adds polling, sponsor, lyrics, play time,
 * background and overlay data. The four overlay position, click and image fields are read only
 * when overlay_id is non-empty, and then all four are required. It overrides getCoverImageCache to
 * return its own cache rather than the one SongInfo creates.
 */
package com.mirabex.uv.api;

import com.norvazo.api.SingleEntity;
import com.norvazo.utils.ImageCache;
import com.norvazo.utils.StringUtils;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Song extends SongInfo implements SingleEntity {

    private static final String ROOT = "get_curr_playing_srv";
    private static final String POLLING_URL = "polling_url";
    private static final String SPONSOR_ID_PARAMETER = "spsr_prod_id";
    private static final String LYRICS_PARAMETER = "lyrics";
    private static String TEXT_STATION = "text_to_station";
    private static String POLLING_DELAY = "polling";
    /**
     * Same cover_art_sm key that SongInfo stores as coverSrc. getCoverUrl and
     * getCoverLargeImageUrl therefore return that value, or "" here when it is absent.
     */
    private static final String COVER_LARGE_PARAMETER = "cover_art_sm";
    private static final String PLAYED_TIME_PARAMETER = "played_time";
    private static final String PLAYED_DATE_PARAMETER = "played_date";
    private static final String BACKGROUND_URL = "live_bg_wide_url";
    private static final String BACKGROUND_MD5 = "live_bg_wide_md5";
    private static final String OVERLAY_ID_PARAMETER = "overlay_id";
    private static final String OVERLAY_FROM_TOP_PARAMETER = "overlay_from_top";
    private static final String OVERLAY_FROM_RIGHT_PARAMETER = "overlay_from_right";
    private static final String OVERLAY_URL_PARAMETER = "overlay_url";
    private static final String OVERLAY_CLICK_URL_PARAMETER = "overlay_click_url";

    public static final Song template = new Song();
    private String pollingUrl;
    private String sponsorId;
    private String coverLargeImageUrl;
    private String lyrics;
    private String playedTime;
    private String playedDate;
    private int textStation;
    private String backgroundUrl;
    private String backgroundMD5;
    private String overlayPollUrl;
    private String overlayId;
    private String overlayFromRight;
    private String overlayFromTop;
    private String overlayClickUrl;
    private String overlayImageUrl;
    private ImageCache coverImageCache;
    private int delay;

    /**
     * Only the cache is set; every parsed field stays null or 0, as seen on the template.
     */
    protected Song() {
        coverImageCache = new ImageCache<String>();
    }

    public Song(JSONObject json) throws JSONException {
        // SongInfo's required keys (song_id, display_song, display_artist, display_album_name,
        // cover_art_sm) are therefore required here too.
        super(json);
        coverImageCache = new ImageCache<String>();
        // polling_url and spsr_prod_id are required. The later optString reads give "" when their
        // key is absent.
        pollingUrl = json.getString(POLLING_URL);
        sponsorId = json.getString(SPONSOR_ID_PARAMETER);
        coverLargeImageUrl = json.optString(COVER_LARGE_PARAMETER);
        lyrics = json.optString(LYRICS_PARAMETER);

        playedTime = json.optString(PLAYED_TIME_PARAMETER);
        playedDate = json.optString(PLAYED_DATE_PARAMETER);

        backgroundUrl = json.optString(BACKGROUND_URL);
        backgroundMD5 = json.optString(BACKGROUND_MD5);

        overlayPollUrl = json.optString("overlay_poll_url", "");
        overlayId = json.optString(OVERLAY_ID_PARAMETER);

        // Without an overlay id the four overlay fields stay null. With one, a missing field
        // throws.
        if (StringUtils.isNotEmpty(overlayId)) {
            overlayFromRight = json.getString(OVERLAY_FROM_RIGHT_PARAMETER);
            overlayFromTop = json.getString(OVERLAY_FROM_TOP_PARAMETER);
            overlayClickUrl = json.getString(OVERLAY_CLICK_URL_PARAMETER);
            overlayImageUrl = json.getString(OVERLAY_URL_PARAMETER);
        }

        // A missing or non-integer text_to_station is swallowed and leaves textStation at 0, so
        // isSendSms returns false.
        try {
            textStation = json.getInt(TEXT_STATION);
        } catch (Exception e) {
        }

        // optInt gives 0 when "polling" is absent or not numeric.
        delay = json.optInt(POLLING_DELAY);
    }

    public String getOverlayPollUrl() {
        return overlayPollUrl;
    }

    public String getPollingUrl() {
        return pollingUrl;
    }

    public String getCoverUrl() {
        return getCoverLargeImageUrl();
    }

    public String getCoverLargeImageUrl() {
        return coverLargeImageUrl;
    }

    public String getLyrics() {
        return lyrics;
    }

    @Override
    public ImageCache getCoverImageCache() {
        return coverImageCache;
    }

    public String getPlayedTime() {
        return playedTime;
    }

    public String getPlayedDate() {
        return playedDate;
    }

    public String getSponsorId() {
        return sponsorId;
    }

    /**
     * Only the exact value 1 enables it; 0, 2 or a failed read all give false.
     */
    public boolean isSendSms() {
        return textStation == 1;
    }

    /**
     * True whenever spsr_prod_id was non-empty.
     */
    public boolean isSponsor() {
        return StringUtils.isNotEmpty(sponsorId);
    }

    @Override
    public String getVideoSrc() {
        // Returns the video_src value that SongInfo stored.
        return videoSrc;
    }

    @Override
    public boolean hasVideo() {
        return StringUtils.isNotEmpty(videoSrc);
    }

    public boolean hasOverlay() {
        return StringUtils.isNotEmpty(overlayId);
    }

    public List<String> getAlbumSongs() {
        // Null when the response had no album_song object; otherwise the list SongInfo collected.
        return albumSongs == null ? null : albumSongs;
    }

    public String getBackgroundMD5() {
        return backgroundMD5;
    }

    public String getBackgroundUrl() {
        return backgroundUrl;
    }

    public String getOverlayId() {
        return overlayId;
    }

    public String getOverlayFromTop() {
        return overlayFromTop;
    }

    public String getOverlayFromRight() {
        return overlayFromRight;
    }

    public String getOverlayImageUrl() {
        return overlayImageUrl;
    }

    public String getOverlayClickUrl() {
        return overlayClickUrl;
    }

    /**
     * Returns the "polling" value as read, 0 when absent.
     */
    public int getDelay() {
        return delay;
    }

    @Override
    public SingleEntity parseEntity(String data) throws Exception {
        JSONObject root = new JSONObject(data).getJSONObject(ROOT);
        // Unwraps get_curr_playing_srv before parsing; a missing envelope throws.
        return new Song(root);
    }
}
