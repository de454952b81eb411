/*
 * Parses a video header response, nested under a root object, into ad fields, a list text color
 * and optional pre-roll video settings. hasPreroll is fixed at construction from the pre-roll URL
 * alone, so it reflects only whether that URL was present.
 */
package com.mirabex.univision.model;

import com.mirabex.utils.ColorUtils;
import com.norvazo.api.SingleEntity;
import com.norvazo.logging.LogFactory;
import com.norvazo.utils.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoHeader implements SingleEntity{

	public static VideoHeader template = new VideoHeader();

	private String adId;
	private String adUrl;
	private String adMd5;
	private String adClickUrl;

	private int textColor;
	private String prerollVideoUrl;
	private String prerollVideoId;
	private String prerollVideoMd5;
	private String prerollVideoLog;
	private String prerollClickUrl;
	private int prerollVideoCtrl;

	private boolean hasPreroll;

	private VideoHeader() {
	}

	private VideoHeader(JSONObject json) throws JSONException{
		adId = json.optString("ad_id", "");
		adUrl = json.optString("ad_url", "");
		adMd5 = json.optString("ad_md5", "");
		adClickUrl = json.optString("ad_click_url", "");
		textColor = ColorUtils.mixColorWithAlpha(json
				.optInt("txt_clr", 0xffffff), json.optInt("list_txt_alpha", 0));
		// These pre-roll strings use optString without a default, so they are empty strings, not
		// null, when their keys are absent.
		prerollVideoUrl = json.optString("pre_roll_video_url");
		prerollVideoId = json.optString("pre_roll_video_id");
		prerollVideoMd5 = json.optString("pre_roll_video_md5");
		prerollVideoLog = json.optString("pre_roll_video_log");
		prerollClickUrl = json.optString("pre_roll_click_url");
		// A missing control value reads as 0.
		prerollVideoCtrl = json.optInt("pre_roll_video_ctrl");

		// Only a non-empty pre-roll URL sets hasPreroll; the id, checksum and other pre-roll keys
		// play no part in it.
		if(StringUtils.isNotEmpty(prerollVideoUrl)){
			hasPreroll = true;
		} else {
			hasPreroll = false;
		}

	}

	@Override
	public SingleEntity parseEntity(String response) throws Exception {
		JSONObject json = new JSONObject(response);
		// The whole raw response goes to the logger before the root object is unwrapped. It is
		// therefore recorded even when root is missing and getJSONObject throws.
		LogFactory.get().i(VideoHeader.class, response);
		json = json.getJSONObject("root");
		return new VideoHeader(json);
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

	public String getPrerollVideoId() {
		return prerollVideoId;
	}

	public String getPrerollVideoUrl() {
		return prerollVideoUrl;
	}

	public String getPrerollVideoMd5() {
		return prerollVideoMd5;
	}

	public String getPrerollClickUrl() {
		return prerollClickUrl;
	}

	public String getPrerollVideoLog() {
		return prerollVideoLog;
	}

	public int getPrerollVideoCtrl() {
		return prerollVideoCtrl;
	}

	public boolean hasPreroll(){
		return hasPreroll;
	}
}
