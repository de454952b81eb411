/*
 * Holds a station's display settings parsed from the get_station_prfl_srv object of a JSON
 * response. These cover ids, the display name, text colors and alpha values, splash duration,
 * image assets as URL and MD5 pairs, stream choices and category ids. The static template is empty
 * and serves only to call parseEntity, which passes the root object to the parsing constructor.
 * Nearly every key is required and throws JSONException when missing; only the two colors fall
 * back to white.
 */
package com.mirabex.uv.api;

import android.graphics.Color;

import com.mirabex.utils.ColorUtils;
import com.mirabex.utils.Pair;
import com.mirabex.utils.UrlMd5Pair;
import com.norvazo.api.SingleEntity;
import com.norvazo.logging.LogFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ChannelProfile implements SingleEntity {
	private String defaultStationId;
	private String stationId;
	private String displayStationName;
	private String nextScreen;
	private int splashTextColor;
	private int splashTextAlpha;
	private int mainTextColot;
	private int mainTextAplha;
	private int splashDuration;
	private UrlMd5Pair splashScreenWide;
	private UrlMd5Pair logo;
	private UrlMd5Pair liveBackground;
	private UrlMd5Pair playlistBackground;
	private UrlMd5Pair navigationControl;
	/**
	 * Each pair holds a bitrate and its stream URL, in index order.
	 */
	private List<Pair<String, String>> streams;
	private List<String> categories;

	public List<Pair<String, String>> getStreams() {
		// Callers get a read-only view here, whereas getCategories returns the list itself.
		return Collections.unmodifiableList(streams);
	}

	private final static String ROOT = "get_station_prfl_srv";
	private final static String BITRATE_PREFIX = "bitrate_";
	private final static String URL_PREFIX = "url_";
	/**
	 * These patterns are filled with an element prefix; for example, logo gives the keys logo_url
	 * and logo_md5.
	 */
	private final static String URLMD5_URL_PATTERN = "%s_url";
	private final static String URLMD5_MD5_PATTERN = "%s_md5";

	public static final ChannelProfile template = new ChannelProfile();

	public ChannelProfile() {

	}

	public ChannelProfile(JSONObject root) throws JSONException {

		stationId = root.getString("station_id");
		displayStationName = root.getString("display_station_name");
		defaultStationId = root.getString("default_station_id");
		splashTextColor = parseColor(root, "splash_txt_clr");
		splashTextAlpha = root.getInt("splash_txt_alpha");
		mainTextColot = parseColor(root, "main_txt_clr");
		mainTextAplha = root.getInt("main_txt_alpha");
		splashScreenWide = parseUrlMd5(root, "splash_scrn_wide");
		splashDuration = root.getInt("splash_duration");
		logo = parseUrlMd5(root, "logo");
		liveBackground = parseUrlMd5(root, "live_bg_wide");
		playlistBackground = parseUrlMd5(root, "playlist_bg");
		navigationControl = parseUrlMd5(root, "nav_cntrl");
		nextScreen = root.getString("nxt_scrn_url");

		JSONObject directStream = root.getJSONObject("direct_stream");
		streams = new ArrayList<Pair<String, String>>();
		int i = 0;
		boolean canAdd;
		// scans at least the first 10 indexes, then continues while pairs are present
		do {
			// With pairs at indexes 0, 2 and 3, index 1 is skipped and all three are added, and
			// the loop stops after checking index 9. If indexes 0 to 9 are all filled and index 10
			// is empty, a pair at index 11 is never read.
			boolean hasBitrate = directStream.has(BITRATE_PREFIX + i);
			boolean hasUrl = directStream.has(URL_PREFIX + i);
			// A bitrate without a matching URL, or a URL without a bitrate, is skipped just like
			// an empty index.
			canAdd = hasBitrate && hasUrl;

			if (canAdd) {
				streams.add(new Pair<String, String>(directStream.getString(BITRATE_PREFIX + i),
						directStream.getString(URL_PREFIX + i)));
			}
			++i;

		} while (canAdd || i < 10);

		JSONObject categoryList = root.getJSONObject("category_list");
		categories = new ArrayList<String>();
		i = 0;
		// Unlike the stream scan, this loop stops at the first missing item_N, so a gap drops
		// every later category.
		while (categoryList.has("item_" + i)) {
			categories.add(categoryList.getJSONObject("item_" + i).getString("cat_id"));
			++i;
		}
	}

	public List<String> getCategories() {
		return categories;
	}

	public String getNextScreen() {
		return nextScreen;
	}

	public UrlMd5Pair getNavigationControl() {
		return navigationControl;
	}

	public UrlMd5Pair getPlaylistBackground() {
		return playlistBackground;
	}

	public UrlMd5Pair getLiveBackground() {
		return liveBackground;
	}

	public UrlMd5Pair getLogo() {
		return logo;
	}

	public UrlMd5Pair getSplashScreenWide() {
		return splashScreenWide;
	}

	private UrlMd5Pair parseUrlMd5(JSONObject root, String elementNamePrefix) throws JSONException {
		String url = root.getString(String.format(URLMD5_URL_PATTERN, elementNamePrefix));
		String md5 = root.getString(String.format(URLMD5_MD5_PATTERN, elementNamePrefix));
		return new UrlMd5Pair(url, md5);
	}

	public int getSplashDuration() {
		return splashDuration;
	}

	public int getMainTextAlpha() {
		return mainTextAplha;
	}

	public int getMainTextColor() {
		return mainTextColot;
	}

	public int getReadyMainTextColor() {
		// Combines the parsed main color with its separately stored alpha value through
		// ColorUtils.
		return ColorUtils.mixColorWithAlpha(getMainTextColor(), getMainTextAlpha());
	}

	public int getSplashTextAlpha() {
		return splashTextAlpha;
	}

	public int getSplashTextColor() {
		return splashTextColor;
	}

	public String getDefaultStationId() {
		return defaultStationId;
	}

	private int parseColor(JSONObject root, String elementName) {
		// Values are stored without the leading #, so FF0000 becomes #FF0000. White is used when
		// the key is missing or Color.parseColor rejects the value; the error is logged and
		// parsing carries on.
		int ret = Color.WHITE;
		try {
			ret = Color.parseColor("#" + root.getString(elementName));
		} catch (Exception e) {
			LogFactory.get().e(ChannelProfile.class, "", e);
		}
		return ret;
	}

	public String getDisplayStationName() {
		return displayStationName;
	}

	public String getStationId() {
		return stationId;
	}

	@Override
	public SingleEntity parseEntity(String data) throws Exception {
		JSONObject root = new JSONObject(data).getJSONObject(ROOT);
		return new ChannelProfile(root);
	}

}
