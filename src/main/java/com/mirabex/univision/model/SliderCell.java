/*
 * Holds one slide of a slider, read from a JSON object: image URL, checksum and size, two text
 * lines with their colors, link URLs and type strings. Only the cell id, image URL and image
 * checksum are required; a missing one throws JSONException.
 */
package com.mirabex.univision.model;

import com.mirabex.utils.ColorUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class SliderCell {

	private String id;
	private String imageUrl;
	private String imageMd5;
	private int imageWidth;
	private int imageHeight;
	private String line1;
	private int line1Color;
	private String line2;
	private int line2Color;
	private String songInfoUrl;
	private String merchantUrl;
	private String atnType;
	private String type;
	private String md5;

	public SliderCell() {
	}

	public SliderCell(JSONObject json) throws JSONException {
		id = json.getString("slider_cell_id");
		imageUrl = json.getString("cell_img");
		imageMd5 = json.getString("cell_img_md5");
		// A missing image size is 0 here, unlike the -1 used for absent sizes in the list entries.
		imageWidth = json.optInt("cell_img_width", 0);
		imageHeight = json.optInt("cell_img_height", 0) ;
		line1 = json.optString("line1");
		// Each line color combines the line's RGB value (default 0xffffff) with its own alpha key
		// (default 0) through ColorUtils.mixColorWithAlpha.
		line1Color = ColorUtils.mixColorWithAlpha(json.optInt("line1_color",
				0xffffff), json.optInt("line1_alpha", 0));
		line2 = json.optString("line2");
		line2Color = ColorUtils.mixColorWithAlpha(json.optInt("line2_color",
				0xffffff), json.optInt("line2_alpha", 0));
		songInfoUrl = json.optString("cell_atn_url");
		merchantUrl = json.optString("merc_song_url", "");
		atnType = json.optString("cell_atn_type");
		// Slider compares this type string with live to decide whether the cell goes first. When
		// the key is absent, the string is empty.
		type = json.optString("cell_type");
		md5 = json.optString("cell_md5");
	}

	public String getId() {
		return id;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public String getImageMd5() {
		return imageMd5;
	}

	public int getImageWidth() {
		return imageWidth;
	}

	public int getImageHeight() {
		return imageHeight;
	}

	public String getLine1() {
		return line1;
	}

	public int getLine1Color() {
		return line1Color;
	}

	public String getLine2() {
		return line2;
	}

	public int getLine2Color() {
		return line2Color;
	}

	public String getSongInfoUrl() {
		return songInfoUrl;
	}

	public String getType() {
		return type;
	}

	public String getMd5() {
		return md5;
	}

	public String getAtnType() {
		return atnType;
	}

	public String getMerchantUrl() {
		return merchantUrl;
	}
}
