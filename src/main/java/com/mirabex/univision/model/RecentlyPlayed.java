/*
 * Parses a list response into entries that are each either a banner ad or a played song. The kind
 * is chosen per item by whether it carries a banner_id key. parseList is called on the fieldless
 * template and builds one new entry per element of the items array, and each entry gets its own
 * ImageCache. Only the fields of the chosen kind are set: the other kind's strings stay null and
 * its ints stay zero.
 */
package com.mirabex.univision.model;

import com.norvazo.api.ListEntity;
import com.norvazo.utils.ImageCache;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecentlyPlayed implements ListEntity{

	public static RecentlyPlayed template = new RecentlyPlayed();
	private static final String ITEMS = "items";
	private static final String BANNER_ID = "banner_id";
	private ImageCache<String> imageCache;
	private String bannerId;
	private String bannerContent;
	private String bannerMd5;
	private int width;
	private int height;
	private String atnType;
	private String clickUrl;
	private boolean isAd;

	private String songId;
	private String line1;
	private String line2;
	private String line3;
	private String line4;
	private String line5;
	private String coverArt;
	private String nextScreenUrl;

	private RecentlyPlayed() {

	}

	private RecentlyPlayed(JSONObject json) throws JSONException{
		imageCache = new ImageCache<String>();

		// The banner_id key alone decides the kind. An item that has it is read as an ad, and no
		// song keys are looked at even if present.
		if(json.has(BANNER_ID)){
			isAd = true;
			bannerId = json.getString(BANNER_ID);
			bannerContent = json.getString("banner_content");
			bannerMd5 = json.getString("banner_md5");
			// Banner size is optional and is -1 when missing. Every other ad key is required, and
			// its absence throws JSONException, which aborts the whole list parse.
			width = json.optInt("width", -1);
			height = json.optInt("height", -1);
			atnType = json.getString("atn_type");
			clickUrl = json.getString("click_url");
		} else {
			isAd = false;
			// All eight song keys are required; one missing key throws, and no partial list is
			// returned.
			songId = json.getString("song_id");
			line1 = json.getString("line1");
			line2 = json.getString("line2");
			line3 = json.getString("line3");
			line4 = json.getString("line4");
			line5 = json.getString("line5");
			coverArt = json.getString("cover_art");
			nextScreenUrl = json.getString("nxt_scrn_url");

		}
	}

	@Override
	public List<ListEntity> parseList(String response) throws Exception {
		JSONObject json = new JSONObject(response);
		List<ListEntity> items = new ArrayList<ListEntity>();
		// A response without items yields an empty list rather than an error.
		if(json.has(ITEMS)){
			JSONArray array = json.getJSONArray(ITEMS);
			for(int i = 0; i < array.length(); i++){
				items.add(new RecentlyPlayed(array.getJSONObject(i)));
			}
			return items;
		} else {
			return items;
		}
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

	public String getCoverArt() {
		return coverArt;
	}

	public String getNextScreenUrl() {
		return nextScreenUrl;
	}

	public boolean isAd() {
		return isAd;
	}

	public String getBannerId() {
		return bannerId;
	}

	public String getClickUrl() {
		return clickUrl;
	}

	public String getAtnType() {
		return atnType;
	}

	public int getHeight() {
		return height;
	}

	public int getWidth() {
		return width;
	}

	public String getBannerMd5() {
		return bannerMd5;
	}

	public String getBannerContent() {
		return bannerContent;
	}

	public ImageCache<String> getImageCache() {
		return imageCache;
	}


}
