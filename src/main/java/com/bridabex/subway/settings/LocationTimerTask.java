/*
 * Works entirely on the owning MyLocation's fields: its location manager, both listeners, the
 * per-provider enabled flags and the callback. A provider's cached fix is read only if the owner
 * marked that provider enabled. When neither provider yields a fix, the callback receives
 * MyLocation's simulated location instead.
 */
package com.bridabex.subway.settings;

import android.location.Location;
import android.location.LocationManager;
import android.support.v4.content.ContextCompat;

import com.bridabex.subway.SubwayApplication;

import java.util.TimerTask;

/**
 * Fallback run by a timer for MyLocation. It stops both location listeners, then reports the
 * newest cached fix to the callback.
 */
final class LocationTimerTask extends TimerTask {
	final MyLocation owner;

	LocationTimerTask(MyLocation locationFinder) {
		this.owner = locationFinder;
	}

	@Override
	public final void run() {
		owner.locationManager.removeUpdates(owner.gpsListener);
		owner.locationManager.removeUpdates(owner.networkListener);

		// Comparing against 0 tests for PERMISSION_GRANTED; without fine-location permission the
		// listeners are still removed, but the callback is not invoked.
		if (!(ContextCompat.checkSelfPermission(SubwayApplication.getAppContext(),
				android.Manifest.permission.ACCESS_FINE_LOCATION) == 0)) {
			// no permission
		} else {
			Location lastKnownGPSLoc = null;
			Location lastKnownNetworkLoc = null;
			if (owner.gpsEnabled) {
				lastKnownGPSLoc = owner.locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			}

			if (owner.networkEnabled) {
				lastKnownNetworkLoc = owner.locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			}

			if (lastKnownGPSLoc != null && lastKnownNetworkLoc != null) {
				// Only a strictly newer GPS time wins, so ties go to the network fix; e.g. both at
				// 1000 ms report the network fix.
				if (lastKnownGPSLoc.getTime() > lastKnownNetworkLoc.getTime()) {
					owner.callback.onLocation(lastKnownGPSLoc);
				} else {
					owner.callback.onLocation(lastKnownNetworkLoc);
				}
			} else if (lastKnownGPSLoc != null) {
				owner.callback.onLocation(lastKnownGPSLoc);
			} else if (lastKnownNetworkLoc != null) {
				owner.callback.onLocation(lastKnownNetworkLoc);
			} else {
				Location simLocation = MyLocation.getSimulatedLocation();
				owner.callback.onLocation(simLocation);
			}
		}
	}
}
