package com.bridabex.subway.service;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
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
		if (app.find("locator_list_button") instanceof TextView
				&& app.text("locator_list_button").equals("Map")) {
			app.tap("locator_list_button");
		}
		for (View row : views(app.foreground().getWindow().getDecorView(), "store_list_text_column")) {
			View parent = (View) row.getParent();
			if (text(parent, "tvLocatorStoreDetailStoreNumber").equals("Store #" + key)) {
				parent.findViewById(app.foreground().getResources().getIdentifier("btnLocatorStoreDetailSelect", "id",
						app.foreground().getPackageName())).performClick();
				app.settle();
				return;
			}
		}
		throw new AssertionError("no store #" + key + " listed:\n" + app.describe());
	}

	/** New Order tab: Drinks & Sides, its first item (Classic Potato Chips), Order; then the order's own view. */
	static void orderChips(AppDriver app) {
		app.tab(0);
		app.tap("Drinks");
		app.tap("col1RowImage");
		app.tap("generic_two_columns_order");
		if (app.describe().contains("my_order_button")) app.tap("my_order_button");
	}

	/** The texts of the shown views with this id name under the view, in order. */
	static List<String> texts(AppDriver app, String id) {
		List<String> out = new ArrayList<String>();
		for (View v : views(app.foreground().getWindow().getDecorView(), id)) out.add(((TextView) v).getText().toString());
		return out;
	}

	static String text(View root, String id) {
		List<View> found = views(root, id);
		return found.isEmpty() ? null : ((TextView) found.get(0)).getText().toString();
	}

	private static List<View> views(View root, String id) {
		List<View> out = new ArrayList<View>();
		int wanted = root.getResources().getIdentifier(id, "id", root.getContext().getPackageName());
		collect(root, wanted, out);
		return out;
	}

	private static void collect(View v, int id, List<View> out) {
		if (!v.isShown()) return;
		if (v.getId() == id) out.add(v);
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), id, out);
		}
	}
}
