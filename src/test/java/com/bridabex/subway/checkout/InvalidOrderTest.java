package com.bridabex.subway.checkout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bridabex.subway.host.AppDriver;
import com.bridabex.subway.host.AppHost;
import com.bridabex.subway.host.TestApp;
import com.bridabex.subway.myorder.OrderViewActivity;
import com.bridabex.subway.ordering.SessionManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 18, checkout validation and an invalid order's review/resend, and Job 22, the order reminder and the
 * reachability alert: a cash pick-up from farther than the store allows is refused on Place Order, and with
 * the server out of reach Place Order says the network is unavailable; the server refuses cash over its
 * limit (the summary says why and keeps the order); the order reminder comes while the order waits on the
 * summary; without the failed-order retry the confirmation screen reports the refusal, with Review/Resend.
 */
@RunWith(RobolectricTestRunner.class)
public class InvalidOrderTest {
	@Test
	public void anOrderTheServerRefusesIsReportedWithAReminderThenReviewedAndResent() throws Exception {
		AppDriver app = CheckoutSteps.startInSanDiego();
		CheckoutSteps.orderSub(app, "btnMenu_Item__Size12");
		for (int i = 0; i < 7; i++) app.tap("right"); // eight footlongs, $71.92: under the app's $75 cash limit
		app.location(32.64, -117.08); // the device 6.7 miles from the store
		app.tap("order_main_checkout");
		app.tap("checkout_continue");
		CheckoutSteps.fillCustomer(app, "rex.large@example.com");
		app.tap("btnCheckoutNext");
		CheckoutSteps.chooseTomorrowAtOnePm(app);
		app.tap("btnCheckoutNext");
		app.tap("Proceed");
		app.tap("Cash");
		app.tap("btnCheckoutNext");
		assertTrue(app.describe(), app.foreground() instanceof CheckoutSummaryActivity);

		// cash pick-up from farther than the store's 5 miles: the store part is marked; Place Order looks
		// for the device again, then refuses; back near the store it goes on
		assertTrue(CheckoutSteps.warns(app, "image_view_warning_locator"));
		assertTrue(!CheckoutSteps.warns(app, "image_view_warning_customer") && !CheckoutSteps.warns(app, "image_view_warning_pickup_delivery")
				&& !CheckoutSteps.warns(app, "image_view_warning_payment"));
		app.tap("placeOrderButton");
		app.tap("Proceed"); // a debuggable build asks before it orders from a live store
		assertTrue(app.describe(), app.describe().contains("Cash orders can only be placed within 5.0 miles of the store. [code: 7]"));
		app.tap("OK");
		app.location(32.7111, -117.1603);

		// with the server out of reach (the network's news makes the app ping it), Place Order says so
		java.net.ServerSocket closed = new java.net.ServerSocket(0);
		closed.close();
		AppHost.useServer("http://127.0.0.1:" + closed.getLocalPort());
		app.waitMs(1000);
		app.tap("placeOrderButton");
		app.tap("Proceed");
		assertEquals("Network Unavailable", app.text("alertTitle"));
		app.tap("OK");
		AppHost.useServer(TestApp.server());
		app.waitMs(1000);

		// the server holds cash to $75 with the tax: it refuses; the summary says why and keeps the order
		app.tap("placeOrderButton");
		app.tap("Proceed"); // a debuggable build asks before it orders from a live store
		assertTrue(app.describe(), app.describe().contains("Cash orders are limited to $75.00 at this store."));
		app.tap("OK");
		assertTrue(app.describe(), app.foreground() instanceof CheckoutSummaryActivity);
		assertEquals(71.92, SessionManager.getCurrentOrder().totalPrice, 0.001);

		// the order reminder comes 30 s later while the order waits on the summary
		CheckoutSteps.waitFor(app, "Order Reminder", 45);
		assertTrue(app.describe(), app.describe().contains("You have not yet placed your"));
		app.tap("OK");

		// without the failed-order retry (developer setting) the confirmation screen reports it, with Review/Resend
		app.tab(4);
		app.tap("More");
		app.tap("Developer");
		app.tap("cbDeveloperAllowFailedOrderRetry");
		app.tab(0);
		app.tap("placeOrderButton");
		app.tap("Proceed");
		CheckoutSteps.waitFor(app, "Review/Resend", 10);
		assertTrue(app.describe(), app.foreground() instanceof SubmitOrderActivity);
		assertEquals("Cash orders are limited to $75.00 at this store.", app.text("tvCheckoutSubmitOrderStatus"));
		app.tap("btn_review_resend");
		assertTrue(app.describe(), app.foreground() instanceof OrderViewActivity);
		assertEquals(71.92, SessionManager.getCurrentOrder().totalPrice, 0.001);
	}
}
