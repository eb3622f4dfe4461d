package com.bridabex.subway.buildmeal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;
import com.bridabex.subway.R;
import com.bridabex.subway.entities.MenuItemEntity;
import com.bridabex.subway.host.AppDriver;
import com.bridabex.subway.locator.LocatorActivity;
import com.bridabex.subway.locator.LocatorApp;
import com.bridabex.subway.ordering.SessionManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 7, split menu: where catering can't be ordered (no known position here), the Catering menu opens
 * as a split menu: its items with their nutrition, the store to call, and the way to the locator (where a
 * store with a selection alert is taken only when the user proceeds).
 */
@RunWith(RobolectricTestRunner.class)
public class SplitMenuTest {
	@Test
	public void cateringMenuShowsAsASplitMenuWithInfoCallAndLocator() throws Exception {
		AppDriver app = BuildSteps.newOrder();
		app.tap("Catering");
		assertEquals("Catering", app.text("split_menu_view_right_title"));
		assertEquals("Sub platters for groups, ordered ahead.", app.text("split_menu_view_right_description"));
		ListView items = (ListView) app.find("split_menu_view_list");
		assertEquals(2, items.getCount());
		assertTrue(app.find("split_menu_view_row_title").getWidth() > 64);
		assertEquals("Classic Sub Platter", ((MenuItemEntity) items.getItemAtPosition(1)).displayName);
		// no store chosen yet: nothing to call
		assertEquals("Select a Store", app.text("split_menu_view_right_store"));
		assertFalse(app.find("split_menu_view_phone_button").isEnabled());

		app.tap("split_menu_view_row_image_info", 2);
		assertTrue(app.foreground() instanceof NutritionalActivity);
		assertEquals("Classic Sub Platter", app.text("priceCalorieTitle"));
		app.tap("Close");

		// Find a Store leads to the locator; with a store chosen there, the menu offers to call it
		app.tap("Find a Store");
		assertTrue(app.describe(), app.foreground() instanceof LocatorActivity);
		LocatorApp.search(app, "#2001");
		LocatorApp.list(app);
		// a store with a selection alert is taken only when the user proceeds
		LocatorApp.tap(app, LocatorApp.row("Market St & 3rd St"), R.id.btnLocatorStoreDetailSelect);
		assertTrue(app.describe(), app.describe().contains("This store is in San Francisco. Orders are picked up there."));
		app.tap("Cancel");
		assertEquals("Default", SessionManager.getCurrentOrder().store.key);
		LocatorApp.tap(app, LocatorApp.row("Market St & 3rd St"), R.id.btnLocatorStoreDetailSelect);
		app.tap("Proceed");
		assertEquals("2001", SessionManager.getCurrentOrder().store.key);
		app.tab(0);
		app.tap("Catering");
		assertEquals("Market St & 3rd St", app.text("split_menu_view_right_store"));
		app.tap("Call Store");
		assertTrue(app.describe(), app.describe().contains("Place call to 415-555-0155 ?"));
		app.tap("Call");
		Intent call = app.leftApp.get(app.leftApp.size() - 1);
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:415-555-0155", call.getDataString());
	}
}
