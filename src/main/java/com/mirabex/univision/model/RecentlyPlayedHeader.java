/*
 * Parses a JSON response into a header with the same ad fields and text color as the podcast
 * header, plus an end-of-list flag and a next-list URL. parseEntity on the template returns a new,
 * populated instance.
 */
package com.mirabex.univision.model;

import com.mirabex.utils.ColorUtils;
import com.norvazo.api.SingleEntity;

import org.json.JSONException;
import org.json.JSONObject;

public class RecentlyPlayedHeader implements SingleEntity{

	public static RecentlyPlayedHeader template = new RecentlyPlayedHeader();

	private String adId;
	private String adUrl;
	private String adMd5;
	private String adClickUrl;
	private int textColor;
	private boolean endOfList;
	private String nextListUrl;

	private RecentlyPlayedHeader() {
	}

	private RecentlyPlayedHeader(JSONObject json) throws JSONException{
		adId = json.optString("ad_id", "");
		adUrl = json.optString("ad_url", "");
		adMd5 = json.optString("ad_md5", "");
		adClickUrl = json.optString("ad_click_url", "");
		textColor = ColorUtils.mixColorWithAlpha(json
				.optInt("txt_clr", 0xffffff), json.optInt("list_txt_alpha", 0));
		// A missing eol key counts as the end of the list, because the default 1 is above zero. An
		// eol of 0 or any negative value gives false.
		endOfList = json.optInt("eol", 1) > 0;
		// When absent, the next-list URL is an empty string, not null.
		nextListUrl = json.optString("nxt_lst_url", "");
	}

	@Override
	public SingleEntity parseEntity(String response) throws Exception {
		JSONObject json = new JSONObject(response);
		return new RecentlyPlayedHeader(json);
	}

	public String getAdId(){
		return adId;
	}

	public String getAdUrl() {
		return adUrl;
	}

	public String getAdMd5() {
		return adMd5;
	}

	public String getAdClickUrl() {
		return adClickUrl;
	}

	public int getTextColor() {
		return textColor;
	}

	public boolean isEndOfList() {
		return endOfList;
	}

	public String getNextListUrl() {
		return nextListUrl;
	}
}
