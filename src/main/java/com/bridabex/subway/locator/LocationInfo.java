package com.bridabex.subway.locator;

import android.location.Location;

/**
 * A bean class to represent a location together with a label.
 */
public final class LocationInfo {
	/**
	 * Nothing initializes these public fields, so both start null.
	 */
	public String label;
	public Location location;
}
