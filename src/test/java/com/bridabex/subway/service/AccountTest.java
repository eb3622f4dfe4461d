package com.bridabex.subway.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bridabex.subway.host.AppDriver;
import com.bridabex.subway.host.TestApp;
import com.bridabex.subway.ordering.SessionManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	@Test
	public void theServerKeepsTheCustomersAccountProfileAndPassword() throws Exception {
		AppDriver app = TestApp.start();
		app.tab(4);
		app.tap("Account");

		// an email the server already holds can't register again
		app.type("checkout_email_new_customer", "demo@example.com");
		app.tap("checkout_register");
		assertTrue(app.describe(), app.describe().contains("This email has already been registered with an account."));
		app.tap("OK");

		// a new one registers, and the customer is signed in
		app.type("checkout_email_new_customer", "lou.park@example.com");
		app.tap("checkout_register");
		app.type("etSettingsCustomerFirst", "Lou");
		app.type("etSettingsCustomerLast", "Park");
		app.type("etSettingsCustomerPhone", "6195550188");
		app.type("etSettingsPassword", "first123");
		app.type("etSettingsPasswordConfirm", "first123");
		app.tap("btnCheckoutNext");
		assertEquals("lou.park@example.com/first123", SessionManager.getCustomer().getCredentials());

		// a new password, with the old one as proof
		app.tap("checkout_change_password");
		app.type("checkout_panel_change_password_old", "first123");
		app.type("checkout_panel_change_password_new", "second45");
		app.type("checkout_panel_change_password_confirm", "second45");
		app.tap("checkout_panel_change_password_change");
		assertEquals("lou.park@example.com/second45", SessionManager.getCustomer().getCredentials());

		// the profile: a changed name goes to the server
		app.back();
		app.tap("Customer");
		app.type("etSettingsCustomerFirst", "Louis");
		app.back();

		// signed out and in again on the new password, the app has the name from the server
		app.tap("Account");
		app.tap("checkout_sign_out");
		assertEquals("", SessionManager.getSettings().customerFirstName);
		app.type("checkout_email", "lou.park@example.com");
		app.tap("checkout_forgot_password"); // the server takes a reset request for a known email
		assertTrue(app.describe(), app.describe().contains("An email with instructions to reset your password has been sent to you."));
		app.tap("OK");
		app.type("checkout_password", "first123");
		app.tap("checkout_sign_in");
		assertTrue(app.describe(), app.describe().contains("The email address or password is not correct."));
		app.tap("OK");
		app.type("checkout_password", "second45");
		app.tap("checkout_sign_in");
		app.back();
		assertTrue(app.describe(), ServiceApp.texts(app, "tvSettingsListViewRowDescription").contains("Louis Park"));
	}
}
