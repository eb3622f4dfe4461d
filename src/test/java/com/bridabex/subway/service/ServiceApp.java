package com.bridabex.subway.service;

import android.view.View;
import android.widget.TextView;
import com.bridabex.subway.R;
import com.bridabex.subway.host.AppDriver;
import com.bridabex.subway.host.TestApp;
import com.bridabex.subway.locator.LocatorApp;
import com.bridabex.subway.settings.SettingsStore;
import java.util.ArrayList;
import java.util.List;

/** Test support for the service jobs: the app started (optionally at a simulated position) and steps shared by them. */
final class ServiceApp {
	private ServiceApp() {
	}

	/** Starts the app at the position (developer setting "simulate current location"). */
	static AppDriver startAt(String latitude, String longitude) throws Exception {
		SettingsStore settings = SettingsStore.getInstance();
		settings.setSimulateCurrentLocation(true);
		settings.setSimulateLatitude(latitude);
		settings.setSimulateLongitude(longitude);
		AppDriver app = TestApp.start();
		// the device has no position, so the app can't tell the state and shows its notice once
		if (app.dialog() != null && app.describe().contains("No Thank You")) app.tap("No Thank You");
		return app;
	}

	/** The locator's search bar: types the text and presses the keyboard's search key. */
	static void search(AppDriver app, String text) {
		app.tab(2);
		LocatorApp.search(app, text);
	}

	/** Finds the store by number in the locator and selects it for the order (list page, its row's Select). */
	static void selectStore(AppDriver app, String key) {
		search(app, "#" + key);
		LocatorApp.list(app);
		View row = app.find("Store #" + key);
		while (row.findViewById(R.id.btnLocatorStoreDetailSelect) == null) row = (View) row.getParent();
		LocatorApp.tap(app, row, R.id.btnLocatorStoreDetailSelect);
	}

	/** New Order tab: Drinks & Sides, its first item (Classic Potato Chips), Order; then the order's own view. */
	static void orderChips(AppDriver app) {
		app.tab(0);
		app.tap("Drinks");
		app.tap("col1RowImage");
		app.tap("generic_two_columns_order");
		if (app.describe().contains("my_order_button")) app.tap("my_order_button");
	}

	/** The texts of the shown views with this id name, in order. */
	static List<String> texts(AppDriver app, String id) {
		List<String> out = new ArrayList<String>();
		for (View v : app.findAll(id)) out.add(((TextView) v).getText().toString());
		return out;
	}
}
