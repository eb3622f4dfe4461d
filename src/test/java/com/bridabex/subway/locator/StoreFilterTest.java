package com.bridabex.subway.locator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import com.bridabex.subway.R;
import com.bridabex.subway.host.AppDriver;
import com.bridabex.subway.settings.SettingsStore;
import java.util.Arrays;
import java.util.Collections;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StoreFilterTest {
	@Test
	public void filterHidesTheStoresThatLackTheTickedService() throws Exception {
		AppDriver app = LocatorApp.start();
		app.tap("locator_list_button");

		app.tap("Filter");
		assertTrue(app.top() instanceof StoreFilterActivity);
		app.tap("store_filter_breakfast_all_day_switch");
		app.tap("Done");
		assertEquals(8, SettingsStore.getInstance().getStoreFilter());
		// only #1002 serves breakfast all day: the selected store and the others leave list and map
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
	}
}
