package com.norvazo.utils;

import android.location.Location;

/**
 * Receives the outcome of a lookup; the location is null when none was found.
 */
public interface LocationResult {
	public void gotLocation(Location location);
}
