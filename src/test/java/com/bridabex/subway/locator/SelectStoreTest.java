package com.bridabex.subway.locator;

import static org.junit.Assert.assertEquals;

import android.view.View;
import com.bridabex.subway.R;
import com.bridabex.subway.host.AppDriver;
import com.bridabex.subway.ordering.SessionManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SelectStoreTest {
	@Test
	public void selectingAStoreMakesItTheOrdersStore() throws Exception {
		AppDriver app = LocatorApp.start();
		app.tap("locator_list_button");

		// a store that takes no app orders offers no Select
		View jerseyCity = LocatorApp.row("Newark Ave, Jersey City");
		assertEquals(View.INVISIBLE, jerseyCity.findViewById(R.id.btnLocatorStoreDetailSelect).getVisibility());

		LocatorApp.tap(app, LocatorApp.row("Broadway & W 34th St"), R.id.btnLocatorStoreDetailSelect);
		assertEquals("1001", SessionManager.getCurrentOrder().store.key);
		assertEquals("1001", SessionManager.getCurrentStore().key);
		assertEquals("Broadway & W 34th St", app.text("main_title_store_label"));
		LocatorApp.assertCameraAt(40.7505, -73.988);

		// a store with a selection alert is taken only when the user proceeds
		LocatorApp.search(app, "#2001");
		app.tap("locator_list_button");
		LocatorApp.tap(app, LocatorApp.row("Market St & 3rd St"), R.id.btnLocatorStoreDetailSelect);
		assertEquals(true, app.describe().contains("This store is in San Francisco. Orders are picked up there."));
		app.tap("Cancel");
		assertEquals("1001", SessionManager.getCurrentOrder().store.key);
		LocatorApp.tap(app, LocatorApp.row("Market St & 3rd St"), R.id.btnLocatorStoreDetailSelect);
		app.tap("Proceed");
		assertEquals("2001", SessionManager.getCurrentOrder().store.key);
	}
}
