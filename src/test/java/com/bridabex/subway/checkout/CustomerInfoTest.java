package com.bridabex.subway.checkout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bridabex.subway.host.AppDriver;
import com.bridabex.subway.host.TestApp;
import com.bridabex.subway.myorder.OrderApp;
import com.bridabex.subway.ordering.SessionManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 15, Customer info (CustomerInfoActivity): a signed-in customer's info, changed from Settings →
 * Customer, goes to the server as the screen closes; signed out, the device forgets it, and signed in
 * again the app has it back from the server.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomerInfoTest {
	@Test
	public void signedInCustomersChangedInfoIsKeptByTheServer() throws Exception {
		AppDriver app = TestApp.start();
		OrderApp.signIn(app);
		app.back();
		app.tap("Customer");
		assertTrue(app.describe(), app.foreground() instanceof CustomerInfoActivity);
		assertEquals("Dana", app.text("etSettingsCustomerFirst"));
		app.type("etSettingsCustomerFirst", "Louis");
		app.back();
		assertTrue(app.describe(), app.describe().contains("\"Louis Demo\""));

		app.tap("Account");
		app.tap("checkout_sign_out");
		assertEquals("", SessionManager.getSettings().customerFirstName);
		app.type("checkout_email", "demo@example.com");
		app.type("checkout_password", "demo1234");
		app.tap("checkout_sign_in");
		app.back();
		assertTrue(app.describe(), app.describe().contains("\"Louis Demo\""));
	}
}
