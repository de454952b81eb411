/*
 * Describes an associated app (id, name, description, store link and image) parsed from a JSON
 * list response. The static template holds no data and is used only to call parseList. parseList
 * builds one filled App for each numbered item, and each of those gets its own ImageCache.
 */
package com.mirabex.uv.api;

import com.norvazo.api.ListEntity;
import com.norvazo.utils.ImageCache;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class App implements ListEntity {

	private static final String COUNT = "itemCt";
	private static final String ROOT = "root";
	private static final String ITEM = "item_";

	private static final String ID_PARAMETER = "assc_app_id";
	private static final String APP_NAME = "app_name";
	private static final String APP_DESCR = "app_desc";
	private static final String URL = "store_url";
	private static final String IMAGE = "app_img";

	private String id;
	private String name;
	private String description;
	private String url;
	private String image;

	private ImageCache<String> imageCache;

	public static final App template = new App();

	public App(JSONObject sourceElement) throws JSONException {

		// All five fields are required; a missing key makes getString throw JSONException, which
		// fails the whole list.
		this.id = sourceElement.getString(ID_PARAMETER);
		this.name = sourceElement.getString(APP_NAME);
		this.description = sourceElement.getString(APP_DESCR);
		this.url = sourceElement.getString(URL);
		this.image = sourceElement.getString(IMAGE);
		this.imageCache = new ImageCache<String>();
	}

	public App() {

	}

	public List<ListEntity> parseList(String data) throws Exception {

		JSONObject root = new JSONObject(data).getJSONObject(ROOT);
		// optInt gives 0 when itemCt is missing, which yields an empty list. A count larger than
		// the number of items present throws JSONException at the first missing item_N.
		int appsCount = root.optInt(COUNT);
		List<ListEntity> result = new ArrayList<ListEntity>();
		for (int i = 0; i < appsCount; i++) {
			// Keys run from item_0 to item_(count-1); for example, an itemCt of 2 reads item_0 and
			// item_1.
			result.add(new App(root.getJSONObject(ITEM + i)));
		}
		return result;

	}

	/**
	 * @return the id
	 */
	public String getId() {

		return id;
	}

	/**
	 * @return the name
	 */
	public String getName() {

		return name;
	}

	/**
	 * @return the store url
	 */
	public String getUrl() {

		return url;
	}

	/**
	 * @return the image url
	 */
	public String getImage() {

		return image;
	}

	/**
	 * @return the description
	 */
	public String getDescription() {

		return description;
	}

	/**
	 * @return the imageCache
	 */
	public ImageCache<String> getImageCache() {

		// This is null on the template, which is built by the empty constructor.
		return imageCache;
	}

}
