/*
 * Builds and caches the layered map-pin image for a store, keyed by a PinFlags bitmask of the
 * store's traits, and finds the pin position nearest a point. getInstance returns one lazily
 * created shared cache. As a result, a Drawable built once for a flag combination is handed to
 * every later caller with the same flags. Pin layers are loaded from the app resources through
 * SubwayApplication.
 */
package com.bridabex.subway.locator;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.bridabex.subway.R;
import com.bridabex.subway.SubwayApplication;
import com.bridabex.subway.entities.StoreEntity;
import com.bridabex.subway.ordering.ApptWindow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class PinDrawableCache {
	/**
	 * Created by the first getInstance call and held in a static field from then on.
	 */
	private static PinDrawableCache instance;

	/**
	 * Maps keys such as "pin_9" to built LayerDrawables; entries are never removed.
	 */
	private Map<String, Drawable> pinCache;
	
	public String lastQuery = "";

	private PinDrawableCache() {
		pinCache = new HashMap<String, Drawable>();
	}

	public static PinDrawableCache getInstance() {
		if (instance == null) {
			instance = new PinDrawableCache();
		}
		return instance;
	}

	// Find the nearest position based on a Lat/Lng and collection of pins; falls back to the given position
	public static LatLng findNearestPosition(LatLng position, Map<LatLng, Marker> pins) {
		Location pickUpLoc = new Location("dropOffLoc");
		pickUpLoc.setLatitude(position.latitude);
		pickUpLoc.setLongitude(position.longitude);

		Iterator<LatLng> pinsIterator = pins.keySet().iterator();
		LatLng nearestLocation = position;
		// Distances are in metres from Location.distanceTo. Starting at 10,000,000 m means pins
		// farther than that are ignored, and an empty map returns the input position.
		float minDif = 10000000;
		while (pinsIterator.hasNext()) {
			LatLng pos = pinsIterator.next();
			Location pinLoc = new Location("loc");
			pinLoc.setLatitude(pos.latitude);
			pinLoc.setLongitude(pos.longitude);

			float difDistance = pickUpLoc.distanceTo(pinLoc);
			// Strict less-than keeps the first pin found on ties, in the map's key iteration
			// order.
			if (difDistance < minDif) {
				minDif = difDistance;
				nearestLocation = pos;
			}
		}
		return nearestLocation;
    }

	/**
	 * Derives flag bits from the store's 24-hour, online-order, drive-thru and delivery fields,
	 * plus the selected and favorite arguments. It then returns the cached drawable for that
	 * combination, or builds it. store must be non-null.
	 */
	public Drawable getPinDrawable(final StoreEntity store, boolean isSelected, boolean isFavorite) {
		PinFlags pf = new PinFlags();
		if (ApptWindow.isOpen24Hours(store))
			pf.flags = pf.flags | PinFlags.PIN_24HOURS_MASK;
		
		if (store.onlineOrders) {
			pf.flags = pf.flags | PinFlags.PIN_ONLINEORDERS_MASK;
		}

		if (isSelected)
			pf.flags = pf.flags | PinFlags.PIN_SELECTED_MASK;

		if (isFavorite)
			pf.flags = pf.flags | PinFlags.PIN_FAVORITE_MASK;
		
		if (store.isDriveThru) {
			pf.flags = pf.flags | PinFlags.PIN_DRIVETHRU_MASK;
		}
		
		if (store.canDeliver) {
			pf.flags = pf.flags | PinFlags.PIN_DELIVERY_MASK;
		}
						
		// Example: a selected store taking online orders gives 8 | 1 = 9 and the key "pin_9".
		String entry = String.format("pin_%d", pf.flags);
		Drawable pinDrawable = pinCache.get(entry);

		if (pinDrawable == null) {
			List<Drawable> layers = new ArrayList<Drawable>();

			// The base pin is purple when selected, with a black star if also a favorite. An
			// unselected favorite gets yellow with a black star; all others get green. Later
			// overlays stack on top of this base.
			if ((pf.flags & PinFlags.PIN_SELECTED_MASK) == PinFlags.PIN_SELECTED_MASK) {
				layers.add(SubwayApplication.getAppResources().getDrawable(R.drawable.pin_purple));
				if ((pf.flags & PinFlags.PIN_FAVORITE_MASK) == PinFlags.PIN_FAVORITE_MASK)
					layers.add(SubwayApplication.getAppResources().getDrawable(R.drawable.pin_blackstar));
			} else if ((pf.flags & PinFlags.PIN_FAVORITE_MASK) == PinFlags.PIN_FAVORITE_MASK) {
				layers.add(SubwayApplication.getAppResources().getDrawable(R.drawable.pin_yellow));
				layers.add(SubwayApplication.getAppResources().getDrawable(R.drawable.pin_blackstar));
			} else {
				layers.add(SubwayApplication.getAppResources().getDrawable(R.drawable.pin_green));
			}
		
			if ((pf.flags & PinFlags.PIN_ONLINEORDERS_MASK) == PinFlags.PIN_ONLINEORDERS_MASK) {
				layers.add(SubwayApplication.getAppResources().getDrawable(R.drawable.pin_app));
			}

			boolean is24Hours = (pf.flags & PinFlags.PIN_24HOURS_MASK) == PinFlags.PIN_24HOURS_MASK;
			boolean isDelivery = (pf.flags & PinFlags.PIN_DELIVERY_MASK) == PinFlags.PIN_DELIVERY_MASK;
			
			// At most one badge is added: the combined 24-hour-and-car image, or one of the two
			// alone.
			if (is24Hours && isDelivery) {
				layers.add(SubwayApplication.getAppResources().getDrawable(R.drawable.pin_24hours_car));
			} else if (is24Hours) {
				layers.add(SubwayApplication.getAppResources().getDrawable(R.drawable.pin_24hours));
			} else if (isDelivery) {
				layers.add(SubwayApplication.getAppResources().getDrawable(R.drawable.pin_car));
			}

			Drawable[] arh = new Drawable[layers.size()];
			for (int i = 0; i < layers.size(); i++) {
				arh[i] = layers.get(i);
			}

			// LayerDrawable draws the array in order, so the base pin is at the bottom; this same
			// instance goes to every caller with this key.
			pinDrawable = new LayerDrawable(arh);
			pinCache.put(entry, pinDrawable);
		}

		return pinDrawable;
	}
}
