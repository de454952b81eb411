/*
 * Turns a JSON response into a header holding an ad's id, URL, checksum and click URL plus a text
 * color. The template, built with no fields set, gives callers an instance to call parseEntity on;
 * parseEntity reads no instance state and returns a new object.
 */
package com.mirabex.univision.model;

import com.mirabex.utils.ColorUtils;
import com.norvazo.api.SingleEntity;

import org.json.JSONException;
import org.json.JSONObject;

public class PodcastHeader implements SingleEntity{

	public static PodcastHeader template = new PodcastHeader();

	private String adId;
	private String adUrl;
	private String adMd5;
	private String adClickUrl;
	private int textColor;

	private PodcastHeader() {
	}

	private PodcastHeader(JSONObject json) throws JSONException{
		// Absent ad keys become empty strings, so a parsed header's string getters never return
		// null.
		adId = json.optString("ad_id", "");
		adUrl = json.optString("ad_url", "");
		adMd5 = json.optString("ad_md5", "");
		adClickUrl = json.optString("ad_click_url", "");
		textColor = ColorUtils.mixColorWithAlpha(json
				.optInt("txt_clr", 0xffffff), json.optInt("list_txt_alpha", 0));
	}

	@Override
	public SingleEntity parseEntity(String response) throws Exception {
		JSONObject json = new JSONObject(response);
		return new PodcastHeader(json);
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
}
