package com.bridabex.subway.checkout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bridabex.subway.host.AppDriver;
import com.bridabex.subway.host.TestApp;
import com.bridabex.subway.ordering.Customer;
import com.bridabex.subway.ordering.SessionManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 14, Account (CheckoutActivity): a new customer registers (a malformed e-mail refused before the
 * server is asked), signs out, is refused a wrong password and signs in; changes the password (the new
 * one typed twice must match, the old one must be right); asks for a reset (the server knows no other
 * address); an address registered already can't register again.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	@Test
	public void newCustomerRegistersSignsOutAndSignsInAgain() throws Exception {
		AppDriver app = TestApp.start();
		TestApp.untilTabBar(app);
		app.tab(4);
		app.tap("Account");
		// the sign-on help image fades after 5 s and is then gone from the screen: looked up by its id
		assertEquals(72, ((android.widget.ImageView) app.foreground().findViewById(com.bridabex.subway.R.id.ivCheckout_signon_help))
				.getDrawable().getIntrinsicHeight());

		// a malformed email is refused before anything is asked of the server
		app.type("checkout_email_new_customer", "nina.novak@example");
		app.tap("checkout_register");
		assertTrue(app.describe(), app.describe().contains("The email address is not valid."));
		app.tap("OK");
		assertTrue(app.describe(), app.foreground() instanceof CheckoutActivity);

		app.type("checkout_email_new_customer", "nina.novak@example.com");
		app.tap("checkout_register");
		assertTrue(app.describe(), app.foreground() instanceof CustomerInfoActivity);
		app.type("etSettingsCustomerFirst", "Nina");
		app.type("etSettingsCustomerLast", "Novak");
		app.type("etSettingsCustomerPhone", "6195551234");
		app.type("etSettingsPassword", "secret12");
		app.type("etSettingsPasswordConfirm", "secret12");
		app.tap("btnCheckoutNext");
		Customer customer = SessionManager.getCustomer();
		assertEquals("nina.novak@example.com/secret12", customer.getCredentials());
		assertTrue(app.describe(), app.foreground() instanceof CheckoutActivity);

		app.tap("checkout_sign_out");
		assertFalse(customer.hasCredentials());

		// a wrong password is refused by the server
		app.type("checkout_email", "nina.novak@example.com");
		app.type("checkout_password", "wrong-pass");
		app.tap("checkout_sign_in");
		assertTrue(app.describe(), app.describe().contains("The email address or password is not correct."));
		app.tap("OK");
		assertFalse(customer.hasCredentials());

		app.type("checkout_password", "secret12");
		app.tap("checkout_sign_in");
		assertEquals("nina.novak@example.com/secret12", customer.getCredentials());

		// change password: the new one typed twice must match; the server then takes it
		app.tap("checkout_change_password");
		app.type("checkout_panel_change_password_old", "secret12");
		app.type("checkout_panel_change_password_new", "fresh345");
		app.type("checkout_panel_change_password_confirm", "fresh999");
		app.tap("checkout_panel_change_password_change");
		assertTrue(app.describe(), app.describe().contains("The new password and confirmation passwords do not match."));
		app.tap("OK");
		// a wrong old password is refused by the server, and the password stays
		app.type("checkout_panel_change_password_old", "wrong-pass");
		app.type("checkout_panel_change_password_new", "fresh345");
		app.type("checkout_panel_change_password_confirm", "fresh345");
		app.tap("checkout_panel_change_password_change");
		assertTrue(app.describe(), app.describe().contains("The current password is not correct."));
		app.tap("OK");
		assertEquals("nina.novak@example.com/secret12", customer.getCredentials());
		app.type("checkout_panel_change_password_old", "secret12");
		app.type("checkout_panel_change_password_new", "fresh345");
		app.type("checkout_panel_change_password_confirm", "fresh345");
		app.tap("checkout_panel_change_password_change");
		assertEquals("nina.novak@example.com/fresh345", customer.getCredentials());
		app.tap("checkout_sign_out");

		// forgot password: the server mails a known address and knows no other
		app.type("checkout_email", "nobody@example.com");
		app.tap("checkout_forgot_password");
		assertTrue(app.describe(), app.describe().contains("Your password could not be reset at this time."));
		app.tap("OK");
		app.type("checkout_email", "nina.novak@example.com");
		app.tap("checkout_forgot_password");
		assertTrue(app.describe(), app.describe().contains("An email with instructions to reset your password has been sent to you."));
		app.tap("OK");

		// the availability check refuses to register an address again (the field mirrors the sign-in email)
		app.tap("checkout_register");
		assertTrue(app.describe(), app.describe().contains("This email has already been registered with an account."));
		app.tap("OK");
		assertTrue(app.describe(), app.foreground() instanceof CheckoutActivity);
	}
}
