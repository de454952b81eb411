/*
 * Turns a JSON list response into Stations entries, each holding a station's id, tag, display
 * name, description, next-screen URL and icon URL. The template instance calls parseList, which
 * reads the item count under "root" and builds one entry per numbered item object through the JSON
 * constructor. Each entry also answers Tagged with its tag value.
 */
package com.mirabex.uv.api;

import com.norvazo.api.ListEntity;
import com.norvazo.utils.ImageCache;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Stations implements ListEntity, Tagged {

    private final static String ROOT = "root";
    private final static String COUNT = "qty";
    private final static String ITEM = "item_";
    private final static String NAME = "display_station_name";
    private final static String STATION_ID = "station_id";
    private final static String TAG = "tag_id";
    private final static String IMAGE = "hs_icon_url";
    private final static String DESCRIPTION = "text_1";
    private final static String URL = "nxt_scrn_url";

    public final static Stations template = new Stations();


    private String id;
    private String name;
    private String tag;
    private String image;
    private String description;
    private String url;
    private ImageCache<String> imageCache;

    public String getTag() {
        return tag;
    }

    /**
     * All six keys are required: getString throws JSONException on any missing one, which aborts
     * the whole parseList call. Only entries built here get an ImageCache; the no-argument
     * constructor leaves it null.
     */
    public Stations(JSONObject root) throws JSONException {
        id = root.getString(STATION_ID);
        tag = root.getString(TAG);
        name = root.getString(NAME);
        description = root.getString(DESCRIPTION);
        url = root.getString(URL);
        image = root.getString(IMAGE);
        imageCache = new ImageCache<String>();
    }

    public Stations() {
    }

    public List<ListEntity> parseList(String xml) throws Exception {

        JSONObject root = new JSONObject(xml).getJSONObject(ROOT);
        // optInt gives 0 when the count key is absent or not numeric, and the result is then an
        // empty list.
        int count = root.optInt(COUNT);
        List<ListEntity> retval = new ArrayList<ListEntity>(count);

        for (int i = 0; i < count; i++) {
            // Items are looked up by name, so a count of 3 reads "item_0", "item_1" and "item_2";
            // a gap in that sequence throws.
            retval.add(new Stations(root.getJSONObject(ITEM + i)));
        }

        return retval;

    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public String getImage() {
        return image;
    }

    public String getDescription() {
        return description;
    }

    public ImageCache<String> getImageCache() {
        return imageCache;
    }


}
