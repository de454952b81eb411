/*
 * Parses one page of a podcast episode list. parseList accepts either of two envelope keys, reads
 * the count, and builds one PodcastSubitem per numbered item. It then stores the next-page URL and
 * the end-of-list flag in static fields. Those two values therefore describe only the most
 * recently parsed page and are shared by every instance. Each item needs all eight of its string
 * keys.
 */
package com.mirabex.uv.api;

import com.norvazo.api.ListEntity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PodcastSubitem implements ListEntity {

    private static final String PODCAST_ROOT = "get_podcasts_srv";
    private static final String SHOW_ROOT = "root";
    private static final String COUNT = "rtn_qty";
    private static final String ITEM = "item_";
    private static final String STATION_ID = "station_id";
    private static final String PLAYLIST_ID = "playlist_id";
    private static final String SHOW_NAME = "show_name";
    private static final String DISPLAY_ARTIST = "display_artist";
    private static final String PUB_TIME = "pub_time";
    private static final String PUB_DATE = "pub_date";
    private static final String COVER_LARGE = "cover_art_lg";
    private static final String NEXT_SCREEN_URL = "nxt_scrn_url";
    private static final String NEXT_LIST_URL = "nxt_lst_url";
    private static final String EOL = "eol";

    public static final PodcastSubitem template = new PodcastSubitem();

    /**
     * Static and overwritten on each successful parseList; read it through getNextListUrl after
     * parsing the page it belongs to.
     */
    private static String nextListUrl;

    private String stationId;
    private String playlistId;
    private String name;
    private String displayArtist;
    private String pubTime;
    private String pubDate;
    private String coverLarge;
    private String nextScreen;
    /**
     * Static like nextListUrl, so it reflects the last page parsed by any caller, not this
     * instance.
     */
    private static boolean eol;

    public static String getNextListUrl() {
        return nextListUrl;
    }

    public static boolean isEol() {
        return eol;
    }

    /**
     * Any missing key throws JSONException, which aborts the whole parseList call, so no partial
     * list is returned.
     */
    public PodcastSubitem(JSONObject root) throws JSONException {
        this.stationId = root.getString(STATION_ID);
        this.playlistId = root.getString(PLAYLIST_ID);
        this.name = root.getString(SHOW_NAME);
        this.displayArtist = root.getString(DISPLAY_ARTIST);
        this.pubTime = root.getString(PUB_TIME);
        this.pubDate = root.getString(PUB_DATE);
        this.coverLarge = root.getString(COVER_LARGE);
        this.nextScreen = root.getString(NEXT_SCREEN_URL);
    }

    public PodcastSubitem() {
    }

    @Override
    public List<ListEntity> parseList(String xml) throws Exception {
        JSONObject response = new JSONObject(xml);
        JSONObject root = null;

        // Falls back to "root" when "get_podcasts_srv" is absent; if neither key is present,
        // getJSONObject throws.
        if (response.has(PODCAST_ROOT)) {
            root = response.getJSONObject(PODCAST_ROOT);
        } else {
            root = response.getJSONObject(SHOW_ROOT);
        }

        // optInt gives 0 when rtn_qty is absent, giving an empty list. Items are numbered from 0,
        // e.g. rtn_qty 3 reads item_0, item_1 and item_2, and a gap below the count throws.
        int count = root.optInt(COUNT);
        List<ListEntity> result = new ArrayList<ListEntity>(count);
        for (int i = 0; i < count; i++) {
            result.add(new PodcastSubitem(root.getJSONObject(ITEM + i)));
        }

        // Required: if nxt_lst_url is missing this throws after the items are built, and both
        // statics keep the previous page's values.
        nextListUrl = root.getString(NEXT_LIST_URL);

        // A response without "eol" counts as the last page; with the key, only the value 1 means
        // end, e.g. 0 or 2 give false.
        eol = true;
        if (root.has(EOL)) {
            eol = 1 == root.getInt(EOL);
        }


        return result;
    }

    public String getStationId() {
        return stationId;
    }

    /**
     * Returns the value read from playlist_id.
     */
    public String getPodcastId() {
        return playlistId;
    }

    public String getName() {
        return name;
    }

    public String getDisplayArtist() {
        return displayArtist;
    }

    public String getPubTime() {
        return pubTime;
    }

    public String getPubDate() {
        return pubDate;
    }

    public String getCover_large() {
        return coverLarge;
    }

    public String getNextScreen() {
        return nextScreen;
    }
}
