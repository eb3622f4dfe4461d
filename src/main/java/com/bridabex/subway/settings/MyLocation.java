/*
 * Delivers one location to a LocationCallback, preferring a simulated position from SettingsStore
 * when that setting is on. Otherwise getLocation registers the GPS and network listeners on the
 * enabled providers and schedules a LocationTimerTask one second later; the first listener to get
 * a fix removes both listeners and cancels the timer. The listeners read this object's
 * package-private manager, timer and callback fields, so getLocation must set them before any
 * update arrives.
 */
package com.bridabex.subway.settings;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.bridabex.subway.utility.Logger;

import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

public final class MyLocation {
    boolean gpsEnabled;
    boolean networkEnabled;
    Timer timer;
    LocationManager locationManager;
    LocationCallback callback;
    LocationListener gpsListener;
    LocationListener networkListener;

    public MyLocation() {
        super();
        this.gpsEnabled = false;
        this.networkEnabled = false;
        this.gpsListener = new GpsLocationListener(this);
        this.networkListener = new NetworkLocationListener(this);
    }

    /**
     * Returns null when simulation is off. Parsing as float narrows precision, e.g. a stored
     * "40.7" becomes 40.70000076293945, and a non-numeric string throws NumberFormatException.
     */
    static Location getSimulatedLocation() {
        final SettingsStore instance = SettingsStore.getInstance();
        if (instance.isSimulateCurrentLocation()) {
            final Location location = new Location("Simulated Location");
            location.setLatitude((double)Float.parseFloat(instance.getSimulateLatitude()));
            location.setLongitude((double)Float.parseFloat(instance.getSimulateLongitude()));
            return location;
        }
        return null;
    }

    public final boolean getLocation(final Context context, final LocationCallback callback) {
        this.callback = callback;
        final Location simulated = getSimulatedLocation();
        if (simulated != null) {
            this.callback.onLocation(simulated);
            return true;
        }
        if (this.locationManager == null) {
            this.locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        }
        try {
            // If the check throws, the error is logged and the flag keeps its previous value,
            // false on a fresh instance.
            this.gpsEnabled = this.locationManager.isProviderEnabled("gps");
        }
        catch (Exception ex) {
            Logger.logError("Error calling MyLocation.getLocation Method params: " + Arrays.toString(new Object[] { context, callback }), ex);
        }
        try {
            this.networkEnabled = this.locationManager.isProviderEnabled("network");
        }
        catch (Exception ex2) {
            Logger.logError("Error calling MyLocation.getLocation Method params: " + Arrays.toString(new Object[] { context, callback }), ex2);
        }
        // With no enabled provider the callback still fires, with the simulated location, which is
        // null here unless the setting changed since the first read.
        if (!this.gpsEnabled && !this.networkEnabled) {
            this.callback.onLocation(getSimulatedLocation());
            return false;
        }
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == 0) {
            this.timer = new Timer();
            if (this.gpsEnabled) {
                this.locationManager.requestLocationUpdates("gps", 0L, 0.0f, this.gpsListener);
            }
            if (this.networkEnabled) {
                this.locationManager.requestLocationUpdates("network", 0L, 0.0f, this.networkListener);
            }
            // The timer is captured locally so the wrapper cancels this call's timer even if a
            // later call replaces this.timer.
            final Timer scheduled = this.timer;
            final LocationTimerTask task = new LocationTimerTask(this);
            this.timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    try {
                        task.run();
                    }
                    finally {
                        scheduled.cancel();
                    }
                }
            }, 1000L);
        }
        else {
            // Without the permission no listener is registered and no location is delivered on
            // this path; context must be an Activity for the cast, and the method still returns
            // true.
            ActivityCompat.requestPermissions((Activity)context, new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, 0);
        }
        return true;
    }
}
