/*
 * Parses search results from a response wrapped in "root". parseList reads item_count and builds
 * one Search per numbered item. Each result holds three display lines, a podcast URL, an image
 * value and a next-screen URL. Each result parsed from JSON gets its own ImageCache, but instances
 * built with the no-arg constructor have none.
 */
package com.mirabex.uv.api;

import com.norvazo.api.ListEntity;
import com.norvazo.utils.ImageCache;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("rawtypes")
public class Search implements ListEntity {

    private static final String ROOT = "root";
    private static final String COUNT = "item_count";
    private static final String ITEM = "item_";
    private static final String NAME = "line1";
    private static final String DATE = "line2";
    private static final String TEXT = "line3";
    private static final String PODCAST_URL = "podcast_url";
    private static final String IMAGE = "image";
    private static final String NEXT_SCREEN_URL = "nxt_scrn_url";

    public static final Search template = new Search();

    private String name;
    private String date;
    private String text;
    private String podcast_url;
    private String image;
    private String next_screen_url;

    /**
     * Null for instances from the no-arg constructor, including the template and every
     * SearchTextEdit.
     */
    private ImageCache<String> imageCache;

    /**
     * All six keys are required; a missing one throws and aborts the surrounding parseList.
     */
    public Search(JSONObject root) throws JSONException {
        this.name = root.getString(NAME);
        this.date = root.getString(DATE);
        this.text = root.getString(TEXT);
        this.podcast_url = root.getString(PODCAST_URL);
        this.image = root.getString(IMAGE);
        this.next_screen_url = root.getString(NEXT_SCREEN_URL);

        imageCache = new ImageCache<String>();
    }

    public Search() {
    }

    @Override
    public List<ListEntity> parseList(String xml) throws Exception {
        JSONObject response = new JSONObject(xml);
        JSONObject root = response.getJSONObject(ROOT);
        // optInt gives 0 when item_count is absent, giving an empty list. Items run from item_0 to
        // item_{count-1}, and any missing one throws.
        int count = root.optInt(COUNT);
        List<ListEntity> result = new ArrayList<ListEntity>(count);
        for (int i = 0; i < count; i++) {
            result.add(new Search(root.getJSONObject(ITEM + i)));
        }
        return result;
    }

    public String getName() {
        return name;
    }

    public String getDate() {
        return date;
    }

    public String getText() {
        return text;
    }

    public String getPodcast_url() {
        return podcast_url;
    }

    public String getImage() {
        return image;
    }

    public String getNext_screen_url() {
        return next_screen_url;
    }

    /**
     * May return null, see the field above.
     */
    public ImageCache<String> getImageCache() {
        return imageCache;
    }

}
