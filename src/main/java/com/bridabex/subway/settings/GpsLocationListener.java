/*
 * Handles the first GPS fix for a MyLocation lookup by stopping both the GPS and network listeners
 * and cancelling the pending timer, then passing the fix to the lookup's callback; the three
 * status methods do nothing.
 */
package com.bridabex.subway.settings;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

final class GpsLocationListener implements LocationListener {
    final MyLocation finder;

    GpsLocationListener(final MyLocation finder) {
        super();
        this.finder = finder;
    }

    @Override
    public final void onStatusChanged(final String provider, final int status, final Bundle extras) {
    }

    @Override
    public final void onProviderDisabled(final String provider) {
    }

    @Override
    public final void onProviderEnabled(final String provider) {
    }

    @Override
    public final void onLocationChanged(final Location location) {
        // Removing both listeners means whichever provider answers first delivers the only result
        // of the lookup.
        this.finder.locationManager.removeUpdates((LocationListener)this);
        this.finder.locationManager.removeUpdates(this.finder.networkListener);
        if (this.finder.timer != null) {
            this.finder.timer.cancel();
            this.finder.timer.purge();
        }
        this.finder.callback.onLocation((location == null) ? MyLocation.getSimulatedLocation() : location);
    }
}
