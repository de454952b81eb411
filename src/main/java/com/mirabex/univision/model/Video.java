/*
 * Parses a video list response, nested under a root object, into entries that are each either a
 * banner ad or a video podcast episode, chosen per item by the presence of banner_id. Unlike the
 * other list parsers, items here is an object keyed item_0, item_1 and so on. The number of items
 * read comes from qty, not from the keys present. Each entry gets its own ImageCache, and only the
 * fields of its kind are set.
 */
package com.mirabex.univision.model;

import com.norvazo.api.ListEntity;
import com.norvazo.utils.ImageCache;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Video implements ListEntity{

	public static Video template = new Video();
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

	private String episodeId;
	private String id;
	private String line1;
	private String line2;
	private String line3;
	private String imageUrl;
	private String nextScreenUrl;
	private String type;
	private String categoryName;
	private String premiumId;
	private String tagId;

	private Video() {

	}

	private Video(JSONObject json) throws JSONException{
		imageCache = new ImageCache<String>();

		// An item with banner_id is read as an ad. Its required keys throw when missing, while
		// width and height default to -1.
		if(json.has(BANNER_ID)){
			isAd = true;
			bannerId = json.getString(BANNER_ID);
			bannerContent = json.getString("banner_content");
			bannerMd5 = json.getString("banner_md5");
			width = json.optInt("width", -1);
			height = json.optInt("height", -1);
			atnType = json.getString("atn_type");
			clickUrl = json.getString("click_url");
		} else {
			isAd = false;
			episodeId = json.getString("vpodcast_episode_id");
			id = json.getString("vpodcast_id");
			line1 = json.getString("line1");
			line2 = json.getString("line2");
			line3 = json.getString("line3");
			imageUrl = json.getString("img_url");
			// Videos reuse the ad size fields, read from img_width and img_height. Both are -1
			// when absent.
			width = json.optInt("img_width", -1);
			height = json.optInt("img_height", -1);
			nextScreenUrl = json.getString("nxt_scrn_url");
			// All episode keys other than the image size are required.
			type = json.getString("view_type");
		}
	}

	@Override
	public List<ListEntity> parseList(String response) throws Exception {
		// A response without a root object throws JSONException. qty defaults to 0, which yields
		// an empty list even when items is present.
		JSONObject json = new JSONObject(response).getJSONObject("root");
		int qty = json.optInt("qty", 0);
		List<ListEntity> items = new ArrayList<ListEntity>();
		if(json.has(ITEMS)){
			JSONObject itemsJson = json.getJSONObject(ITEMS);
			// qty sets the loop bound. With qty 2, only item_0 and item_1 are read and any extra
			// keys are ignored. With qty 3 but no item_2, getJSONObject throws and no list is
			// returned.
			for(int i = 0; i < qty; i++){
				JSONObject item = itemsJson.getJSONObject("item_" + Integer.toString(i));
				items.add(new Video(item));
			}
			return items;
		} else {
			return items;
		}
	}

	public String getEpisodeId() {
		return episodeId;
	}

	public String getId() {
		return id;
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

	public String getImageUrl() {
		return imageUrl;
	}

	public String getTagId() {
		return tagId;
	}

	public String getNextScreenUrl() {
		return nextScreenUrl;
	}

	public String getCategoryName() {
		return categoryName;
	}

	public String getPremiumId() {
		return premiumId;
	}

	public String getType() {
		return type;
	}

	public int getHeight() {
		return height;
	}

	public int getWidth() {
		return width;
	}


	public ImageCache<String> getImageCache() {
		return imageCache;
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


	public String getBannerMd5() {
		return bannerMd5;
	}

	public String getBannerContent() {
		return bannerContent;
	}

	public boolean isAd() {
		return isAd;
	}

}
