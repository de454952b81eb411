/*
 * Parses a scoreboard from a response wrapped in "root". The constructor reads a category
 * abbreviation and optional caching settings. It then turns consecutive item_N objects into
 * ScoresItem entries.
 */
package com.mirabex.uv.api;

import com.norvazo.api.SingleEntity;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Scores implements SingleEntity, CachingSupport {

    public static final Scores template = new Scores();

    private static final String ROOT = "root";

    private static final String CATEGORY_ABR = "cat_abbrev";
    private static final String ITEM = "item_";

    private long cachePeriod;
    private String cachePollUrl;
    private String categoryAbr;
    private ArrayList<ScoresItem> scoresItems = new ArrayList<ScoresItem>();

    public Scores() {
    }

    public Scores(JSONObject root) throws JSONException {
        categoryAbr = root.getString(CATEGORY_ABR);
        // Both caching values are optional: the period defaults to 0 and the poll URL to the empty
        // string when absent.
        cachePeriod = root.optLong("cache_period", 0);
        cachePollUrl = root.optString("cache_poll_url");

        // Starts at item_0 and stops at the first index that is absent or JSON null, e.g. item_0,
        // item_1, item_3 yields two items and item_3 is never read.
        for (int i = 0; !root.isNull(ITEM + i); i++) {
            scoresItems.add(new ScoresItem(root.getJSONObject(ITEM + i)));
        }
    }

    @Override
    public long getCachePeriod() {
        return cachePeriod;
    }

    @Override
    public String getCachePollUrl() {
        return cachePollUrl;
    }

    public String getCategoryAbr() {
        return categoryAbr;
    }

    /**
     * Returns the internal list itself, so changes made by a caller change this object.
     */
    public ArrayList<ScoresItem> getScoresItems() {
        return scoresItems;
    }

    @Override
    public SingleEntity parseEntity(String data) throws Exception {
        JSONObject root = new JSONObject(data).getJSONObject(ROOT);
        return new Scores(root);
    }
}
