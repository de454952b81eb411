/*
 * A URL and its MD5 sum stored as a Pair, plus a name that defaults to the URL-encoded URL.
 */
package com.mirabex.utils;

import com.norvazo.utils.StringUtils;

import java.net.URLEncoder;

public class UrlMd5Pair extends Pair<String, String> {

	private String name;

	public UrlMd5Pair(final String url, final String md5, final String name) {
		super(url, md5);
		this.name = name;
	}

	public UrlMd5Pair(final String url, final String md5) {
		super(url, md5);
		name = null;
	}

	public String getUrl() {
		return getLeftValue();
	}

	public String getMd5() {
		return getRightValue();
	}

	/**
	 * Computed on first call and kept; encoding turns '/' and ':' into escapes, so the whole URL
	 * becomes one token.
	 */
	public String getName() {
		if(name == null) {
			name = URLEncoder.encode(getUrl());
		}
		return name;
	}

	/**
	 * The name takes no part in equality or hashing: pairs with the same URL and MD5 are equal
	 * whatever their names.
	 */
	@Override
	public boolean equals(final Object o) {
		boolean result = false;
		if(o instanceof UrlMd5Pair) {
			final UrlMd5Pair other = (UrlMd5Pair) o;
			if(StringUtils.equals(other.getLeftValue(), getLeftValue()) && StringUtils.equals(other.getRightValue(), getRightValue())) {
				result = true;
			} else {
				result = false;
			}
		}
		return result;
	}

	@Override
	public int hashCode() {
		return getLeftValue().hashCode() + getRightValue().hashCode();
	}
}
