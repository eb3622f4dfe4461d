package com.bridabex.subway.locator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bridabex.subway.R;
import com.bridabex.subway.buildmeal.OrderConflictActivity;
import com.bridabex.subway.entities.OrderEntity;
import com.bridabex.subway.host.AppDriver;
import com.bridabex.subway.host.TestApp;
import com.bridabex.subway.myorder.OrderApp;
import com.bridabex.subway.ordering.SessionManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 4, Switch the order's store (OrderStoreHelper, OrderConflictActivity): selecting a store whose
 * prices differ shows the order's changes first; Cancel keeps the order at its store, Accept moves it to
 * the new store at that store's prices.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreSwitchTest {
	@Test
	public void aStoreSwitchThatChangesTheOrderIsShownFirst() throws Exception {
		// the device stands in Brooklyn (no simulated location): the nearest store is #1003
		AppDriver app = TestApp.startAt(40.693, -73.967);
		assertEquals("1003", SessionManager.getCurrentOrder().store.key);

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
		assertEquals("Lexington Ave & E 53rd St", app.text("main_title_store_label"));
	}
}
