package com.bridabex.subway.locator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import com.bridabex.subway.R;
import com.bridabex.subway.buildmeal.OrderConflictActivity;
import com.bridabex.subway.entities.OrderEntity;
import com.bridabex.subway.host.AppDriver;
import com.bridabex.subway.host.TestApp;
import com.bridabex.subway.myorder.OrderApp;
import com.bridabex.subway.ordering.SessionManager;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The locator around the device's own position: "Search here" reloads at the map's centre, and
 * selecting a store whose prices differ shows the order's changes first (Cancel keeps the order,
 * Accept moves it to the store at that store's prices).
 */
@RunWith(RobolectricTestRunner.class)
public class LocatorActionsTest {
	@Test
	public void searchHereAndAStoreSwitchThatChangesTheOrder() throws Exception {
		// the device stands in Brooklyn (no simulated location): distances count from there
		AppDriver app = TestApp.startAt(40.693, -73.967);
		if (app.dialog() != null) app.tap("No Thank You");
		assertEquals("1003", SessionManager.getCurrentOrder().store.key);
		LocatorApp.list(app);
		assertEquals(Arrays.asList("Store #1001 4.1 mi", "Store #1002 4.5 mi", "Store #1004 4.6 mi"), LocatorApp.listed(app));

		// "Search here" shows once the user moves the map, and reloads around the map's centre
		app.tap("locator_list_button");
		View searchHere = LocatorApp.locator().findViewById(R.id.checkout_locator_refresh);
		assertEquals(View.GONE, searchHere.getVisibility());
		assertEquals("[1001, 1002, 1003, 1004]", LocatorApp.marked());
		LocatorApp.drag(app, 200, 0);
		assertTrue(LocatorApp.locator().googleMap.getCameraPosition().target.longitude < -74.02);
		assertEquals(View.VISIBLE, searchHere.getVisibility());
		app.tap("checkout_locator_refresh");
		assertEquals("[1001, 1003, 1004]", LocatorApp.marked()); // #1002 is beyond reach of the new centre
		assertEquals(View.GONE, searchHere.getVisibility());

		// #1002 prices its menu 10% higher; once its menu is known (chosen once while the order was
		// empty), switching a sub ordered at #1003 there lists what costs more
		LocatorApp.search(app, "#1002");
		LocatorApp.list(app);
		LocatorApp.tap(app, LocatorApp.row("Lexington Ave & E 53rd St"), R.id.btnLocatorStoreDetailSelect);
		LocatorApp.list(app);
		LocatorApp.tap(app, LocatorApp.row("Fulton St & Broadway"), R.id.btnLocatorStoreDetailSelect);
		OrderApp.orderSub(app, "Italian Bread");
		OrderEntity order = SessionManager.getCurrentOrder();
		assertEquals(5.49, order.orderItems.get(0).totalPrice, 0.001);
		app.tab(2);
		LocatorApp.list(app);
		LocatorApp.tap(app, LocatorApp.row("Lexington Ave & E 53rd St"), R.id.btnLocatorStoreDetailSelect);
		assertTrue(app.describe(), app.foreground() instanceof OrderConflictActivity);
		String screen = app.describe();
		assertTrue(screen, screen.contains("\"Products with a higher price at Lexington Ave & E 53rd St\"")
				&& screen.contains("\"6\" Turkey Breast\""));
		app.tap("Cancel");
		assertEquals("1003", order.store.key);
		assertEquals(5.49, order.orderItems.get(0).totalPrice, 0.001);

		LocatorApp.list(app);
		LocatorApp.tap(app, LocatorApp.row("Lexington Ave & E 53rd St"), R.id.btnLocatorStoreDetailSelect);
		app.tap("Accept");
		assertTrue(app.describe(), app.foreground() instanceof LocatorActivity);
		assertEquals("1002", order.store.key);
		assertEquals("1002", SessionManager.getCurrentStore().key);
		assertEquals(6.04, order.orderItems.get(0).totalPrice, 0.001);
		assertTrue(app.describe(), app.describe().contains("main_title_store_label TextView \"Lexington Ave & E 53rd St\""));
	}
}
