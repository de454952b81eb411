/*
 * Parses a Twitter feed JSON response into entries with an id, display name, link URL, image URL
 * and text. The template instance calls parseList. That method reads the item count under
 * "getTwitter" and builds one entry per "item_N" object through the JSON constructor. Each parsed
 * entry gets its own ImageCache for its cover image.
 */
package com.mirabex.uv.api;

import com.norvazo.api.ListEntity;
import com.norvazo.utils.ImageCache;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Twitter implements ListEntity {


    private final static String ROOT = "getTwitter";
    private final static String COUNT = "itemCt";
    private final static String ITEM = "item_";

    private final static String ID_PARAMETER = "twitter_id";
    private final static String NAME = "l2";
    private final static String URL = "link_url";
    private final static String IMAGE = "img1";
    private final static String TEXT = "l1";

    public final static Twitter template = new Twitter();

    private String id;
    private String name;
    private String userName;
    private String url;
    private String imageUrl;
    private String text;

    private ImageCache coverImageCache;

    /**
     * Every key is required: a missing one makes getString throw JSONException, and the whole list
     * parse fails. The name is read from key "l2" and the text from "l1".
     */
    public Twitter(JSONObject root) throws JSONException {

        id = root.getString(ID_PARAMETER);
        name = root.getString(NAME);
        url = root.getString(URL);
        imageUrl = root.getString(IMAGE);
        text = root.getString(TEXT);
        coverImageCache = new ImageCache();
    }

    public Twitter() {
    }

    public List<ListEntity> parseList(String xml) throws Exception {

        JSONObject root = new JSONObject(xml).getJSONObject(ROOT);
        // A missing or non-numeric "itemCt" gives 0 through optInt, and an empty list is returned.
        int count = root.optInt(COUNT);
        List<ListEntity> retval = new ArrayList<ListEntity>(count);

        for (int i = 0; i < count; i++) {
            // With a count of 2 this reads "item_0" and "item_1" from the same root object;
            // entries keep that order in the list.
            retval.add(new Twitter(root.getJSONObject(ITEM + i)));
        }

        return retval;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getUserName() {
        return userName;
    }

    public String getUrl() {
        return url;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getText() {
        return text;
    }

    public ImageCache getCoverImageCache() {
        return coverImageCache;
    }

}
