/*
 * Parses a podcast episode list header from its root object into two text lines, which default to
 * empty strings, and a text color.
 */
package com.mirabex.univision.model;

import com.mirabex.utils.ColorUtils;
import com.norvazo.api.SingleEntity;

import org.json.JSONException;
import org.json.JSONObject;

public class PodcastEpisodeHeader implements SingleEntity {

	private String line1;
	private String line2;
	private int textColor;

	public static PodcastEpisodeHeader template = new PodcastEpisodeHeader();

	private PodcastEpisodeHeader() {
	}

	private PodcastEpisodeHeader(JSONObject jObject) throws JSONException {
		JSONObject root = jObject.getJSONObject("root");
		line1 = root.optString("line1", "");
		line2 = root.optString("line2", "");
		// txt_clr and list_txt_alpha are combined by ColorUtils.mixColorWithAlpha; missing keys
		// use the defaults given here, with alpha defaulting to 0.
		textColor = ColorUtils.mixColorWithAlpha(
				root.optInt("txt_clr", 0xffffff),
				root.optInt("list_txt_alpha", 0));
	}

	@Override
	public SingleEntity parseEntity(String source) throws Exception {
		return new PodcastEpisodeHeader(new JSONObject(source));
	}

	public int getTextColor() {
		return textColor;
	}

	public String getLine1() {
		return line1;
	}

	public String getLine2() {
		return line2;
	}
}
