/*
 * Parses a lyrics response into a song id and lyrics text. template exists only to call
 * parseEntity, which unwraps the object under get_lyrics_srv when present and otherwise the one
 * under root.
 */
package com.mirabex.univision.model;

import com.norvazo.api.SingleEntity;

import org.json.JSONException;
import org.json.JSONObject;

public class Lyrics implements SingleEntity {
	
	private static final String ROOT = "root";
	private static final String LONG_ROOT = "get_lyrics_srv";

	private String songId;
	private String lyrics;

	public static final Lyrics template = new Lyrics();

	private Lyrics() {
	}

	public Lyrics(final JSONObject jObject) throws JSONException {

		songId = jObject.getString("song_id");
		lyrics = jObject.getString("lyrics");
	}

	@Override
	public SingleEntity parseEntity(String source) throws Exception {
		JSONObject rawJson = new JSONObject(source);

        if (rawJson.has(LONG_ROOT)) {
            rawJson = rawJson.getJSONObject(LONG_ROOT);
        } else {
            rawJson = rawJson.getJSONObject(ROOT);
        }

        // A missing song_id or lyrics key makes getString throw JSONException, which parseEntity
        // passes on.
        return new Lyrics(rawJson);
	}

	public String getSongId() {
		return songId;
	}

	public String getLyrics() {
		return lyrics;
	}
}
