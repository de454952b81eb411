/*
 * Parses a song detail response into its id, cover art, seven text lines, lyrics, audio and
 * merchant URLs, and an ordered list of album song strings. Song id and cover art are required,
 * and every other field falls back to an empty string. The album list is frozen after building, so
 * getSongItems returns a read-only list, which is empty when the album data is missing.
 */
package com.mirabex.univision.model;

import com.norvazo.api.SingleEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SongInfoMaster implements SingleEntity{

	public static final SongInfoMaster template = new SongInfoMaster();

	private static final String ITEMS = "items";
	private static final String ALBUM_SONG = "album_song";
	
	private String songId;
	private String coverUrl;	
	private String line1;
	private String line2;
	private String line3;
	private String line4;
	private String line5;
	private String line6;
	private String line7;
	private String lyricsUrl;
	private String audioUrl;
	private String merchantUrl;
	
	private List<String> songItems;

	private SongInfoMaster() {

	}

	public SongInfoMaster(JSONObject json) throws JSONException{
		songId = json.getString("song_id");
		coverUrl = json.getString("cover_art");
		line1 =  json.optString("line1", "");
		line2 =  json.optString("line2", "");
		line3 =  json.optString("line3", "");
		line4 =  json.optString("line4", "");
		line5 =  json.optString("line5", "");
		line6 =  json.optString("line6", "");
		line7 =  json.optString("line7", "");
		lyricsUrl = json.optString("lyrics_url", "");
		audioUrl = json.optString("audio_url", "");
		merchantUrl = json.optString("merc_song_url", "");
		
		songItems = new ArrayList<String>();
		// When present, both album_song and its items must be JSON objects. A non-object value
		// makes getJSONObject throw, and the whole parse fails.
		if (json.has(ALBUM_SONG) && json.getJSONObject(ALBUM_SONG).has(ITEMS)) {
			JSONObject items = json.getJSONObject(ALBUM_SONG).getJSONObject(ITEMS);
			// Numbering starts at 1, not 0, so a key of 0 is never read. For keys 1, 2 and 4, the
			// loop collects the first two values and stops at 3, leaving 4 out.
			int i = 1;

			// Items are keyed "1", "2", ... in order; stop at the first missing key
			while(items.has(Integer.toString(i))) {
				songItems.add(items.getString(Integer.toString(i)));
				i++;
			}
		}
		
		songItems = Collections.unmodifiableList(songItems);
		
	}

	@Override
	public SingleEntity parseEntity(String response) throws Exception {
		return new SongInfoMaster(new JSONObject(response));
	}

	public String getCoverUrl() {
		return coverUrl;
	}

	public String getSongId() {
		return songId;
	}

	public String getLine1() {
		return line1;
	}

	public String getLine2() {
		return line2;
	}

	public String getLine3() {
		return line3;
	}

	public String getLine4() {
		return line4;
	}

	public String getLine5() {
		return line5;
	}

	public String getLine6() {
		return line6;
	}

	public String getLine7() {
		return line7;
	}

	public String getLyricsUrl() {
		return lyricsUrl;
	}

	public String getAudioUrl() {
		return audioUrl;
	}
	
	public String getMerchantUrl() {
		return merchantUrl;
	}
	
	public List<String> getSongItems(){
		return songItems;
	}

}
