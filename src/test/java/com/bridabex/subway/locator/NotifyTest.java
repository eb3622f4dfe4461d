package com.bridabex.subway.locator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import com.bridabex.subway.R;
import com.bridabex.subway.host.AppDriver;
import com.bridabex.subway.host.TestApp;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Jobs 2 and 3, notify me: where no store near the position takes app orders, the locator offers to
 * notify by e-mail (a signed-in customer's own is offered); a store that takes no app orders offers no
 * Select, and its detail takes an e-mail for it, which the server refuses when it isn't an address.
 */
@RunWith(RobolectricTestRunner.class)
public class NotifyTest {
	@Test
	public void notifyMeWhereNoStoreTakesAppOrders() throws Exception {
		// in Kansas no store is within reach: the server says so, and the locator offers to notify
		AppDriver app = LocatorApp.startAt("39.5", "-98.35");
		assertTrue(app.describe(), app.describe().contains("No store near this location takes orders from the app yet."));
		app.tap("Notify Me");
		app.type("email", "kim.lee@example.com");
		app.tap("Notify Me");
		assertFalse(app.describe(), app.describe().contains("Unable to save email"));
		TestApp.declineNotice(app);

		LocatorApp.search(app, "#1004");
		LocatorApp.list(app);
		assertEquals(View.INVISIBLE, LocatorApp.row("Newark Ave, Jersey City").findViewById(R.id.btnLocatorStoreDetailSelect).getVisibility());
		app.tap("Newark Ave, Jersey City");
		app.tap("Notify me when this store takes orders");
		app.type("email", "kim.lee@example");
		app.tap("Notify Me");
		assertTrue(app.describe(), app.describe().contains("Unable to save email for future notification."));
		app.tap("OK");
		app.tap("Notify me when this store takes orders");
		app.type("email", "kim.lee@example.com");
		app.tap("Notify Me");
		assertFalse(app.describe(), app.describe().contains("Unable to save email"));

		// signed in, the locator opened from Settings, back at the device's position, offers the
		// customer's e-mail
		com.bridabex.subway.myorder.OrderApp.signIn(app);
		app.back();
		app.tap("Store");
		app.tap("Me");
		app.tap("Notify Me");
		assertEquals("demo@example.com", app.text("email"));
	}
}
