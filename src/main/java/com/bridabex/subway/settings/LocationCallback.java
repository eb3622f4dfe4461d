/*
 * Receives the Location that a location lookup settles on.
 */
package com.bridabex.subway.settings;

import android.location.Location;

public abstract class LocationCallback {
	public abstract void onLocation(Location location);
}
