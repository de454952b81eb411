/*
 * Parses a podcast episode list into entries that are either episodes or ad banners, using the
 * same ad detection as Podcast but a different response shape. parseList, called on template,
 * requires a root object and reads items as an object keyed item_1, item_2 and so on rather than
 * as an array. Each entry gets its own ImageCache.
 */
package com.mirabex.univision.model;

import com.norvazo.api.ListEntity;
import com.norvazo.utils.ImageCache;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PodcastEpisode implements ListEntity {

	private static final String ITEMS = "items";
	private static final String ITEM_PREFIX = "item_";
	private static final String BANNER_ID = "banner_id";

	private String podcastEpisodeId;
	private String line1;
	private String line2;
	private String duration;
	private String audioUrl;

	private boolean isAd;

	private String bannerId;
	private String bannerMd5;
	private String bannerContent;
	private int width;
	private int height;
	private String atnType;
	private String clickUrl;

	private ImageCache<String> imageCache;

	public static PodcastEpisode template = new PodcastEpisode();

	private PodcastEpisode() {
	}

	private PodcastEpisode(JSONObject jObject) throws JSONException {
		imageCache = new ImageCache<String>();

		// banner_id marks an ad; width and height fall back to -1 and the other banner keys are
		// required.
		if (jObject.has(BANNER_ID)) {
			isAd = true;

			bannerId = jObject.getString("banner_id");
			bannerContent = jObject.getString("banner_content");
			bannerMd5 = jObject.getString("banner_md5");
			width = jObject.optInt("width", -1);
			height = jObject.optInt("height", -1);
			atnType = jObject.getString("atn_type");
			clickUrl = jObject.getString("click_url");

		} else {
			isAd = false;

			// Regular episodes require all five keys, and a single missing key fails the whole
			// list.
			podcastEpisodeId = jObject.getString("podcast_episode_id");
			line1 = jObject.getString("line1");
			line2 = jObject.getString("line2");
			duration = jObject.getString("duration");
			audioUrl = jObject.getString("audio_url");
		}
	}

	@Override
	public List<ListEntity> parseList(String source) throws Exception {
		// A response without root throws JSONException here.
		JSONObject json = new JSONObject(source).getJSONObject("root");

		List<ListEntity> result = new ArrayList<ListEntity>();

		if (!json.has(ITEMS)) {
			return result;
		}

		JSONObject items = json.getJSONObject(ITEMS);

		// Keys are read in numeric order from item_1, and the loop stops at the first missing
		// index: with item_1, item_2 and item_4 present only two entries are returned, and with no
		// item_1 the list is empty.
		for (int i = 1; items.has(ITEM_PREFIX + Integer.toString(i)); i++) {
			JSONObject object = items.getJSONObject(ITEM_PREFIX
					+ Integer.toString(i));
			result.add(new PodcastEpisode(object));
		}

		return result;
	}

	public String getPodcastEpisodeId() {
		return podcastEpisodeId;
	}

	public String getLine1() {
		return line1;
	}

	public String getLine2() {
		return line2;
	}

	public String getAudioUrl() {
		return audioUrl;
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

	public String getDuration() {
		return duration;
	}
}
