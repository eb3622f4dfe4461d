package com.bridabex.subway.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bridabex.subway.host.AppDriver;
import com.bridabex.subway.ordering.SessionManager;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StoreLookupTest {
	@Test
	public void theServerAnswersStoresNearAPositionNearestFirstAndAStoreByNumber() throws Exception {
		// downtown San Diego: the start asks for stores near it and takes the nearest taking app orders
		AppDriver app = ServiceApp.startAt("32.7157", "-117.1611");
		assertEquals("3001", SessionManager.getCurrentOrder().store.key);

		// a store number: the server finds the store, then the stores within reach of it (not Jersey City's
		// #1004, beyond the distance asked); the list shows the order's store, then those by distance from here
		ServiceApp.search(app, "#1002");
		app.tap("locator_list_button");
		assertEquals(Arrays.asList("Store #3001", "Store #1003", "Store #1001", "Store #1002"),
				ServiceApp.texts(app, "tvLocatorStoreDetailStoreNumber"));
		ServiceApp.search(app, "#2001");
		assertEquals(Arrays.asList("Store #3001", "Store #2001"), ServiceApp.texts(app, "tvLocatorStoreDetailStoreNumber"));

		// a number the server doesn't know
		ServiceApp.search(app, "#9999");
		assertTrue(app.describe(), app.describe().contains("Store #9999 could not be found."));
	}
}
