/*
 * Holds a station's profile parsed from one JSON object: image URLs with their MD5 values, station
 * id and name, stream, slider, splash, navigation and app-update settings, plus a
 * StationProfileMaster built from the same object. parseEntity, called on template, keeps the raw
 * source string, which getJson returns. Keys read with getString or getJSONObject are required,
 * and a missing one aborts parsing with JSONException. Keys read with the opt methods fall back to
 * defaults.
 */
package com.mirabex.univision.model;

import com.mirabex.univision.api.StationProfileMaster;
import com.norvazo.api.SingleEntity;
import com.norvazo.utils.StringUtils;

import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class MasterProfile implements SingleEntity {

	private String json;

	private String logoUrl;
	private String logoMd5;

	private String mainBackgroundUrl;
	private String mainBackgroundMd5;

	private String listBackgroundUrl;
	private String listBackgroundMd5;

	private String id;
	private String displayName;

	private String audioStream;
	private String sliderUrl;

	private int splashDuration;
	private String splashScreenUrl;
	private String splashScreenMd5;

	private String navigationUrl;

	private String appVersion;
	private String appUpdateUrl;
	private String appUpdateText;
    private int cancelUpdate;
	private StationProfileMaster stationProfileMaster;

	public static final MasterProfile template = new MasterProfile();

	private MasterProfile() {
	}

	public MasterProfile(JSONObject rootObject, String json) throws JSONException {
		this.json = json;

		logoUrl = rootObject.getString("logo_url");
		logoMd5 = rootObject.getString("logo_md5");

		mainBackgroundUrl = rootObject.getString("main_bg_url");
		mainBackgroundMd5 = rootObject.getString("main_bg_md5");

		listBackgroundUrl = rootObject.getString("list_bg_url");
		listBackgroundMd5 = rootObject.getString("list_bg_md5");

		id = rootObject.getString("station_id");
		displayName = rootObject.getString("display_station_name");

		// Only url_0 of the direct_stream object is used as the audio stream.
		audioStream = rootObject.getJSONObject("direct_stream").getString("url_0");

		sliderUrl = rootObject.getString("slider_url");

		splashScreenUrl = rootObject.getString("splash_scrn_url");
		splashScreenMd5 = rootObject.getString("splash_scrn_md5");
		// splash_duration is multiplied by 1000: a missing key gives 5 * 1000 = 5000, and a value
		// of 3 gives 3000.
		splashDuration = rootObject.optInt("splash_duration", 5) * 1000;

        // optString yields an empty string for each of these keys when it is absent, and
        // app_ver_ctrl defaults to 0.
        navigationUrl = rootObject.optString("nav_cntrl_url");
        appVersion = rootObject.optString("app_ver");
        appUpdateUrl = rootObject.optString("app_ver_url");
        appUpdateText = rootObject.optString("app_ver_text");
        cancelUpdate = rootObject.optInt("app_ver_ctrl", 0);

		stationProfileMaster = new StationProfileMaster(rootObject);
	}

    public int getCancelUpdate() {
        return cancelUpdate;
    }

    @Override
	public SingleEntity parseEntity(String source) throws Exception {
		JSONObject rawJson = new JSONObject(source);
		return new MasterProfile(rawJson, source);
	}

	public String getId() {
		return id;
	}

	/**
	 * Returns the same value as getId, just as getDisplayStationName returns the same value as
	 * getDisplayName.
	 */
	public String getStationId() {
		return id;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getDisplayStationName() {
		return displayName;
	}

	public String getAudioStream() {
		return audioStream;
	}

	public String getSliderUrl() {
		return sliderUrl;
	}

	public int getSplashDuration() {
		return splashDuration;
	}

	public void setSplashDuration(int splashDuration) {
		this.splashDuration = splashDuration;
	}
	
	public String getNavigationUrl() {
		return this.navigationUrl;
	}

	public String getSplashScreenUrl() {
		return splashScreenUrl;
	}

	/**
	 * An empty stored MD5 is replaced by a new random long on every call, so the result then
	 * differs from call to call.
	 */
	public String getSplashScreenMd5() {
		return StringUtils.isEmpty(splashScreenMd5) ? Long.toString(new Random()
				.nextLong()) : splashScreenMd5;
	}

	public StationProfileMaster getStationProfileMaster() {
		return stationProfileMaster;
	}

	public String getAppVersion() {
		return appVersion;
	}

	public String getAppUpdateText() {
		return appUpdateText;
	}

	public String getAppUpdateUrl() {
		return appUpdateUrl;
	}

	public String getLogoUrl() {
		return logoUrl;
	}

	public String getLogoMd5() {
		return logoMd5;
	}

	public String getMainBackgroundUrl() {
		return mainBackgroundUrl;
	}

	public String getMainBackgroundMd5() {
		return mainBackgroundMd5;
	}

	public String getListBackgroundUrl() {
		return listBackgroundUrl;
	}

	public String getListBackgroundMd5() {
		return listBackgroundMd5;
	}

	public String getJson() {
		return json;
	}
}
