/*
 * Parses a song's details from a get_song_info_srv response, and Song extends it. The constructor
 * requires song_id, display_song, display_artist, display_album_name and cover_art_sm. Station id,
 * audio, video, review and lyrics status are optional. It also collects an optional numbered album
 * track list and a purchase URL taken only from the first merchant entry. getAlbumSongsHTML
 * renders the track list as numbered lines separated by <br>.
 */
package com.mirabex.uv.api;

import com.norvazo.api.SingleEntity;
import com.norvazo.utils.ImageCache;
import com.norvazo.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SongInfo implements SingleEntity {

    private static final String ROOT = "get_song_info_srv";
    private static final String ITEM_PREFIX = "item_";
    private static final String STATION_ID_PARAMTER = "station_id";
    private static final String SONG_ID_PARAMTER = "song_id";
    private static final String DISPLAY_SONG_PARAMETER = "display_song";
    private static final String AUDIO_SRC_PARAMETER = "audio_src";
    private static final String VIDEO_SRC_PARAMETER = "video_src";
    private static final String DISPLAY_ARTIST_PARAMETER = "display_artist";
    private static final String DISPLAY_ALBUM_NAME_PARAMETER = "display_album_name";
    private static final String COVER_ART_PARAMETER = "cover_art_sm";
    private static final String ALBUM_REVIEW_PARAMETER = "album_review";
    private static final String LYRICS_STATUS_PARAMETER = "lyrics_status";
    private static final String ALBUM_SONG_PARAMETER = "album_song";
    private static final String MERCHANT_SOURCE = "merchant_source";
    private static final String MERCHANT_ITEM_PREFIX = "merchant_";
    private static final String MERCHANT_SONG_URL = "song_url";

    public static final SongInfo template = new SongInfo();
    /**
     * Protected so Song can read it. It is null when there is no album_song object, and an empty
     * list when that object has no item_1.
     */
    protected List<String> albumSongs;

    private String stationId;
    private String songId;

    private String displaySong;
    private String audioSrc;
    /**
     * Protected so Song's overrides can read it directly.
     */
    protected String videoSrc;
    private String displayArtist;
    private String albumName;
    private String coverSrc;
    private String albumReview;

    /**
     * Created for every instance, including the template; Song hides it behind its own cache.
     */
    private ImageCache coverImageCache = new ImageCache<String>();

    private String merchantSongUrl;

    private int lyricsStatus = 0;

    /**
     * Used by the template and by Song's protected constructor; all parsed fields stay null.
     */
    protected SongInfo() {
    }

    public SongInfo(JSONObject object) throws JSONException {
        songId = object.getString(SONG_ID_PARAMTER);

        // Absent station ids become "" rather than null, so callers need no null check.
        if (object.has(STATION_ID_PARAMTER)) {
            stationId = object.getString(STATION_ID_PARAMTER);
        } else {
            stationId = "";
        }

        displaySong = object.getString(DISPLAY_SONG_PARAMETER);
        audioSrc = object.optString(AUDIO_SRC_PARAMETER);
        displayArtist = object.getString(DISPLAY_ARTIST_PARAMETER);
        albumName = object.getString(DISPLAY_ALBUM_NAME_PARAMETER);
        coverSrc = object.getString(COVER_ART_PARAMETER);
        albumReview = object.optString(ALBUM_REVIEW_PARAMETER);

        videoSrc = object.optString(VIDEO_SRC_PARAMETER);
        lyricsStatus = object.optInt(LYRICS_STATUS_PARAMETER);

        JSONObject albumObject = object.optJSONObject(ALBUM_SONG_PARAMETER);
        if (albumObject != null) {
            albumSongs = new ArrayList<String>();
            // Numbering starts at 1 here, unlike the item_0 lists elsewhere. The loop stops at the
            // first missing or empty entry, e.g. item_1 "A", item_2 "B", item_4 "D" yields [A, B].
            int curr = 1;
            String itemName = albumObject.optString(ITEM_PREFIX + curr);
            while (StringUtils.isNotEmpty(itemName)) {
                albumSongs.add(itemName);
                curr++;
                itemName = albumObject.optString(ITEM_PREFIX + curr);
            }
        }

        JSONObject merchantObj = object.optJSONObject(MERCHANT_SOURCE);
        if (merchantObj != null) {
            // Only merchant_1 is read; further merchant entries are ignored, and merchantSongUrl
            // stays null when it is absent.
            JSONObject merchantItem = merchantObj.optJSONObject(MERCHANT_ITEM_PREFIX + "1");
            if (merchantItem != null) {
                merchantSongUrl = merchantItem.optString(MERCHANT_SONG_URL);
            }
        }
    }

    public String getStationId() {
        return stationId;
    }

    public String getDisplaySong() {
        return displaySong;
    }

    public String getAudioSrc() {
        return audioSrc;
    }

    public String getDisplayArtist() {
        return displayArtist;
    }

    public String getAlbumName() {
        return albumName;
    }

    public String getCoverSrc() {
        return coverSrc;
    }

    public String getAlbumReview() {
        return albumReview;
    }

    public ImageCache getCoverImageCache() {
        return coverImageCache;
    }

    public String getSongId() {
        return songId;
    }

    public String getVideoSrc() {
        return videoSrc;
    }

    public boolean hasVideo() {
        return StringUtils.isNotEmpty(videoSrc);
    }

    /**
     * For example [A, B] gives "1. A<br>2. B<br>". It returns null when there is no album list and
     * "" for an empty one. Names are appended as received.
     */
    public String getAlbumSongsHTML() {
        if (albumSongs != null) {
            StringBuilder result = new StringBuilder();
            for (int i = 0; i < albumSongs.size(); i++) {
                result.append((i + 1) + ". " + albumSongs.get(i) + "<br>");
            }
            return result.toString();
        }
        return null;
    }

    public String getMerchantSongUrl() {
        return merchantSongUrl;
    }

    public int getLyricsStatus() {
        return lyricsStatus;
    }

    @Override
    public SingleEntity parseEntity(String data) throws Exception {
        // Expects the details under get_song_info_srv; a missing envelope throws.
        JSONObject root = new JSONObject(data).getJSONObject(ROOT);
        return new SongInfo(root);
    }
}
