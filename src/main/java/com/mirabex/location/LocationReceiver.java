/*
 * Callback for a location lookup; both values are null when location is not allowed.
 */
package com.mirabex.location;

import android.location.Location;

/**
 * Location receiver
 */
public interface LocationReceiver {

	void gotLocation(Location location, LocationPair locationPair);

}
