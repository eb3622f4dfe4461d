package com.bridabex.subway.locator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bridabex.subway.host.AppDriver;
import com.bridabex.subway.settings.SettingsStore;
import java.util.Arrays;
import java.util.HashSet;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 2, Store locator search: by store number (the map moves to the store) or by place (geocoded, the
 * stores around it listed nearest first); an empty search is refused, and what can't be found is told.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreSearchTest {
	@Test
	public void searchMovesToAStoreNumberOrAPlaceAndRefusesAnEmptySearch() throws Exception {
		AppDriver app = LocatorApp.start();

		// an empty search is refused: nothing looked up, remembered or moved
		LocatorApp.search(app, "   ");
		assertNull(app.dialog());
		LocatorApp.assertCameraAt(40.7104, -74.0094);
		assertTrue(SettingsStore.getInstance().getSearchHistory().isEmpty());

		// a store number: the map moves to that store and marks it
		LocatorApp.search(app, "store 3003");
		LocatorApp.assertCameraAt(32.7977, -117.252);
		assertTrue(LocatorApp.marked(), LocatorApp.marked().contains("3003"));

		// a place name: geocoded by the device's geocoder, the map moves there and lists the stores around it, nearest first
		LocatorApp.search(app, "Jersey City");
		LocatorApp.assertCameraAt(40.7178, -74.0431);
		assertEquals("[1001, 1003, 1004]", LocatorApp.marked());
		assertEquals("1004", LocatorActivity.storeList.get(0).key);

		// what can't be found is told, and the map stays
		LocatorApp.search(app, "#9999");
		assertTrue(app.describe().contains("Store #9999 could not be found."));
		app.tap("OK");
		LocatorApp.search(app, "Nowhere Town");
		assertTrue(app.describe().contains("We are unable to retrieve nearby stores at this time (E0001)"));
		app.tap("OK");
		LocatorApp.assertCameraAt(40.7178, -74.0431);

		assertEquals(new HashSet<String>(Arrays.asList("store 3003", "Jersey City", "#9999", "Nowhere Town")),
				SettingsStore.getInstance().getSearchHistory());
	}
}
