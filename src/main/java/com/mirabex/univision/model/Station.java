/*
 * Parses a station list response into Station entries, one per element of its items array, each
 * with its own ImageCache. parseList also keeps two static values shared by all instances: the raw
 * response text and the list checksum. Both stay available through getJson and getListMd5 until
 * the next parseList call replaces them.
 */
package com.mirabex.univision.model;

import com.norvazo.api.ListEntity;
import com.norvazo.utils.ImageCache;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Station implements ListEntity{

	public static final Station template = new Station();

	private static String json;

	private static final String ITEMS = "items";

	private static String listMd5;

	private ImageCache<String> imageCache;

	private String id;
	private String displayName;
	private String genre;
	private String genreSpa;
	private String city;
	private String icon;
	private String iconMd5;
	private String text1;
	private String text2;
	private String profileUrl;

	private Station() {

	}

	public Station(JSONObject json) throws JSONException{
		// Every station key is required. One missing key throws JSONException and aborts the list.
		id = json.getString("station_id");
		displayName = json.getString("display_station_name");
		genre = json.getString("genre_name");
		genreSpa = json.getString("genre_name_spa");
		city = json.getString("city");
		icon = json.getString("icon");
		iconMd5 = json.getString("icon_md5");
		text1 = json.getString("text1");
		text2 = json.getString("text2");
		profileUrl = json.getString("nxt_srn_url");
		imageCache = new ImageCache<String>();
	}

	public String getId() {
		return id;
	}

	@Override
	public List<ListEntity> parseList(String response) throws Exception {
		// The raw text is saved before parsing. It is kept even if the response is malformed or
		// lacks the required list_md5 key and the parse then throws.
		json = response;
		JSONObject json = new JSONObject(response);
		Station.listMd5 = json.getString("list_md5");
		List<ListEntity> items = new ArrayList<ListEntity>();
		if(json.has(ITEMS)){
			JSONArray array = json.getJSONArray(ITEMS);
			for(int i = 0; i < array.length(); i++){
				items.add(new Station(array.getJSONObject(i)));
			}
			return items;
		} else {
			return items;
		}
	}

	public static String getListMd5() {
		return listMd5;
	}

	public static String getJson() {
		return json;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getGenre() {
		return genre;
	}

	public String getGenreSpa() {
		return genreSpa;
	}

	public String getCity() {
		return city;
	}

	public String getIcon() {
		return icon;
	}

	public String getClearedIcon() {
		// The name is built from the id, not the icon URL: an id of 12 3:4 becomes icon12_3_4.
		// Because the prefix starts the string, trim only affects trailing whitespace.
		String clearedIcon = "icon" + id;
		return clearedIcon.trim().replace(' ', '_').replace(':', '_');
	}

	public String getIconMd5() {
		return iconMd5;
	}

	public String getText1() {
		return text1;
	}
	public String getText2() {
		return text2;
	}

	public String getProfileUrl() {
		return profileUrl;
	}

	public ImageCache<String> getImageCache() {
		return imageCache;
	}

}
