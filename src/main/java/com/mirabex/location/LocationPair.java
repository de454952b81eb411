/*
 * Holds latitude and longitude as formatted strings, kept as the left and right values of the
 * pair.
 */
package com.mirabex.location;

import com.mirabex.utils.Pair;

public class LocationPair extends Pair<String, String> {

	public LocationPair(String left, String right) {
		super(left, right);
	}

	public String getLat() {
		return getLeftValue();
	}

	public String getLon() {
		return getRightValue();
	}

}
