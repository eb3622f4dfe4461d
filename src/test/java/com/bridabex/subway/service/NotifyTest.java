package com.bridabex.subway.service;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bridabex.subway.host.AppDriver;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotifyTest {
	@Test
	public void theServerTakesRequestsToBeToldWhenStoresTakeOrders() throws Exception {
		// in Kansas no store is within reach: the server says so, and the locator offers to notify
		AppDriver app = ServiceApp.startAt("39.5", "-98.35");
		assertTrue(app.describe(), app.describe().contains("No store near this location takes orders from the app yet."));
		app.tap("Notify Me");
		app.type("email", "kim.lee@example.com");
		app.tap("Notify Me");
		assertFalse(app.describe(), app.describe().contains("Unable to save email"));
		if (app.describe().contains("No Thank You")) app.tap("No Thank You");

		// a store that doesn't take app orders yet: its detail page takes an email for it
		ServiceApp.search(app, "#1004");
		app.tap("locator_list_button");
		app.tap("Newark Ave, Jersey City");
		app.tap("Notify me when this store takes orders");
		app.type("email", "kim.lee@example");
		app.tap("Notify Me");
		// the server refuses an address that isn't one
		assertTrue(app.describe(), app.describe().contains("Unable to save email for future notification."));
		app.tap("OK");
		app.tap("Notify me when this store takes orders");
		app.type("email", "kim.lee@example.com");
		app.tap("Notify Me");
		assertFalse(app.describe(), app.describe().contains("Unable to save email"));
	}
}
