/*
 * Parses cache settings, a period and a poll URL, from the object under a root key of a JSON
 * response. Subclasses can override getRootElementName and createListHeader to read a different
 * root key and return their own header type.
 */
package com.mirabex.uv.api;

import com.norvazo.api.SingleEntity;

import org.json.JSONObject;

public class CachingListHeader implements SingleEntity, CachingSupport {

	private static final String ROOT = "root";
	private long cachePeriod;
	private String cachePollUrl;

	public long getCachePeriod() {

		return cachePeriod;
	}

	public String getCachePollUrl() {

		return cachePollUrl;
	}

	public CachingListHeader(long cachePeriod, String cachePollUrl) {

		this.cachePeriod = cachePeriod;
		this.cachePollUrl = cachePollUrl;
	}

	public CachingListHeader() {

	}

	public SingleEntity parseEntity(String data) throws Exception {

		JSONObject object = new JSONObject(data);
		JSONObject root = object.getJSONObject(getRootElementName(object));
		// Missing values default to 0 for the period and to an empty string for the poll URL.
		long cachePeriod = root.optLong("cache_period", 0);
		String cachePollUrl = root.optString("cache_poll_url");
		return createListHeader(cachePeriod, cachePollUrl);
	}

	protected CachingListHeader createListHeader(long cachePeriod, String cachePollUrl) {

		return new CachingListHeader(cachePeriod, cachePollUrl);
	}

	protected String getRootElementName(JSONObject sourceElement) {

		// The default ignores the parsed object and always uses root.
		return ROOT;
	}

	public static CachingListHeader template = new CachingListHeader();

}
