package com.bridabex.subway.locator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;
import com.bridabex.subway.R;
import com.bridabex.subway.host.AppDriver;
import com.bridabex.subway.ordering.SessionManager;
import com.bridabex.subway.settings.SettingsStore;
import java.util.Arrays;
import java.util.Collections;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 2, Store locator (LocatorActivity, StoreFilterActivity): the stores around the position on the map
 * and the list, nearest first, the nearest taking app orders chosen for the order; the filter hides the
 * stores that lack a ticked service (Done and back both save it); "Search here" shows once the map is
 * moved and reloads the stores around its centre.
 */
@RunWith(RobolectricTestRunner.class)
public class NearbyStoresTest {
	@Test
	public void locatorShowsTheStoresAroundThePositionNearestFirstFilteredAndAroundTheMovedMap() throws Exception {
		AppDriver app = LocatorApp.start();
		assertEquals(LocatorActivity.class, app.foreground().getClass());
		// the start gave the order the nearest store that takes app orders
		assertEquals("1003", SessionManager.getCurrentOrder().store.key);

		// the map (maps stand-in): a marker per store around it, the camera on the selected store
		assertEquals("[1001, 1002, 1003, 1004]", LocatorApp.marked());
		LocatorApp.assertCameraAt(40.7104, -74.0094);
		assertEquals(app.find("map").getHeight(), ((android.view.ViewGroup) app.find("map")).getChildAt(0).getHeight());

		app.tap("locator_list_button");
		TextView selected = (TextView) app.find("rlStoreLocatorListItem").findViewById(R.id.tvStoreLocatorListStoreName);
		assertEquals("Fulton St & Broadway", selected.getText().toString());
		// the server lists them by distance from the selected store (#1004 first); the locator sorts
		// them by distance from the position
		assertEquals(Arrays.asList("Store #1001 4.1 mi", "Store #1002 4.5 mi", "Store #1004 4.6 mi"), LocatorApp.listed(app));

		// the filter: only #1002 serves breakfast all day, the selected store and the others leave list and map
		app.tap("Filter");
		assertTrue(app.top() instanceof StoreFilterActivity);
		app.tap("store_filter_breakfast_all_day_switch");
		app.tap("Done");
		assertEquals(8, SettingsStore.getInstance().getStoreFilter());
		assertEquals(Arrays.asList("Store #1002 4.5 mi"), LocatorApp.listed(app));
		assertEquals("[1002]", LocatorApp.marked());
		assertEquals(View.GONE, LocatorApp.locator().findViewById(R.id.llStoreLocatorListCurrentStore).getVisibility());
		// delivery as well (back saves too): no store has both
		app.tap("Filter");
		app.tap("store_filter_delivery_switch");
		app.back();
		assertEquals(8 | 16, SettingsStore.getInstance().getStoreFilter());
		assertEquals(Collections.emptyList(), LocatorApp.listed(app));
		assertEquals("[]", LocatorApp.marked());
		// untick both: every store is back
		app.tap("Filter");
		app.tap("store_filter_breakfast_all_day_switch");
		app.tap("store_filter_delivery_switch");
		app.tap("Done");
		assertEquals(0, SettingsStore.getInstance().getStoreFilter());
		assertEquals(3, LocatorApp.listed(app).size());
		assertEquals("[1001, 1002, 1003, 1004]", LocatorApp.marked());

		// "Search here" shows once the user moves the map, and reloads around the map's centre
		app.tap("locator_list_button");
		View searchHere = LocatorApp.locator().findViewById(R.id.checkout_locator_refresh);
		assertEquals(View.GONE, searchHere.getVisibility());
		LocatorApp.drag(app, 200, 0);
		assertTrue(LocatorApp.locator().googleMap.getCameraPosition().target.longitude < -74.02);
		assertEquals(View.VISIBLE, searchHere.getVisibility());
		app.tap("checkout_locator_refresh");
		assertEquals("[1001, 1003, 1004]", LocatorApp.marked()); // #1002 is beyond reach of the new centre
		assertEquals(View.GONE, searchHere.getVisibility());
	}
}
