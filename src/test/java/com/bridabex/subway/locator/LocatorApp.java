package com.bridabex.subway.locator;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.bridabex.subway.R;
import com.bridabex.subway.entities.StoreEntity;
import com.bridabex.subway.host.AppDriver;
import com.bridabex.subway.host.TestApp;
import com.bridabex.subway.settings.SettingsStore;
import com.google.android.gms.maps.model.LatLng;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/** Test support for the locator's jobs: the app started at a simulated position, and the locator's screen read back. */
public final class LocatorApp {
	private LocatorApp() {
	}

	/**
	 * Starts the app with the simulated location of developer settings at a point in Brooklyn: the
	 * nearest store taking app orders is #1003 (2.5 mi); #1001, #1002 and #1004 lie 4-5 mi off.
	 */
	public static AppDriver start() throws Exception {
		return startAt("40.693", "-73.967");
	}

	/** Starts the app with the simulated location of developer settings at this point. */
	public static AppDriver startAt(String latitude, String longitude) throws Exception {
		SettingsStore settings = SettingsStore.getInstance();
		settings.setSimulateCurrentLocation(true);
		settings.setSimulateLatitude(latitude);
		settings.setSimulateLongitude(longitude);
		AppDriver app = TestApp.start();
		// the device has no position, so the app can't tell the state and shows its notice once
		TestApp.declineNotice(app);
		return app;
	}

	public static LocatorActivity locator() {
		return LocatorActivity.instance.get();
	}

	/** Opens the search bar, types the text and presses the keyboard's search key. */
	public static void search(AppDriver app, String text) {
		app.tap("Search");
		app.type("etSettingsStoreFind", text);
		app.enter("etSettingsStoreFind");
	}

	/** The nearby stores of the list page, in order: "Store #N D mi". */
	public static List<String> listed(AppDriver app) {
		ViewGroup rows = (ViewGroup) locator().findViewById(R.id.llStoreLocatorListOtherStores);
		List<String> out = new ArrayList<String>();
		for (int i = 1; i < rows.getChildCount(); i++) out.add(describe(rows.getChildAt(i)));
		return out;
	}

	/** A store row (locator list or favorite stores): "Store #N D mi". */
	public static String describe(View row) {
		return ((TextView) row.findViewById(R.id.tvLocatorStoreDetailStoreNumber)).getText() + " "
				+ ((TextView) row.findViewById(R.id.tvStoreLocatorListDistance)).getText();
	}

	/** The locator list's row of the store with this name. */
	public static View row(String name) {
		ViewGroup rows = (ViewGroup) locator().findViewById(R.id.llStoreLocatorListOtherStores);
		for (int i = 1; i < rows.getChildCount(); i++) {
			View row = rows.getChildAt(i);
			if (((TextView) row.findViewById(R.id.tvStoreLocatorListStoreName)).getText().toString().equals(name)) return row;
		}
		throw new AssertionError("no row " + name + " in " + listed(null));
	}

	/** Taps a view inside a row as a finger would, and lets the app settle. */
	public static void tap(AppDriver app, View row, int id) {
		row.findViewById(id).performClick();
		app.settle();
	}

	/** The store keys of the markers on the map (the maps stand-in), sorted. */
	public static String marked() {
		TreeSet<String> keys = new TreeSet<String>();
		for (StoreEntity s : locator()._markerStores.values()) keys.add(s.key);
		return keys.toString();
	}

	/** Shows the list page of the locator (the toggle flips between map and list). */
	public static void list(AppDriver app) {
		if (locator().viewFlipper.getDisplayedChild() == 0) app.tap("locator_list_button");
	}

	/** Drags the map by a finger's move of dx, dy pixels (the maps stand-in moves its camera as the map does). */
	public static void drag(AppDriver app, int dx, int dy) {
		View map = ((ViewGroup) locator().findViewById(R.id.map)).getChildAt(0);
		while (!map.getClass().getSimpleName().equals("PlaceholderMapView")) map = ((ViewGroup) map).getChildAt(0);
		long t = android.os.SystemClock.uptimeMillis();
		map.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 100, 50, 0));
		map.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 100, android.view.MotionEvent.ACTION_UP, 100 + dx, 50 + dy, 0));
		app.settle();
	}

	public static void assertCameraAt(double latitude, double longitude) {
		LatLng target = locator().googleMap.getCameraPosition().target;
		assertEquals(latitude, target.latitude, 1e-6);
		assertEquals(longitude, target.longitude, 1e-6);
	}
}
