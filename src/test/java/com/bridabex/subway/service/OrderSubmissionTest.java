package com.bridabex.subway.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bridabex.subway.checkout.SubmitOrderActivity;
import com.bridabex.subway.host.AppDriver;
import com.bridabex.subway.myorder.OrderApp;
import com.bridabex.subway.host.TestApp;
import com.bridabex.subway.ordering.SessionManager;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OrderSubmissionTest {
	@Test
	public void theServerChecksAnOrderAndConfirmsItWithItsNumber() throws Exception {
		AppDriver app = TestApp.start();
		OrderApp.signIn(app);
		ServiceApp.selectStore(app, "1002");
		ServiceApp.orderChips(app);
		app.tap("order_main_checkout");
		app.tap("btnCheckoutNext"); // pick-up now (the store takes orders all day)
		OrderApp.proceed(app); // a different day than today, just before midnight

		// on the store's account, with a number the server doesn't hold for this customer: it refuses the
		// order, and the summary, polling the order's status, shows why
		payOnAccount(app, "AR-0000");
		placeOrder(app);
		assertTrue(app.describe(), app.describe().contains("This store does not take account orders for this account."));
		assertEquals("INVALID_ORDER", SessionManager.getLatestOrder().status);
		app.tap("OK");

		// the customer's own account number: accepted, numbered by the server
		payOnAccount(app, "AR-1234");
		placeOrder(app);
		assertTrue(app.describe(), app.foreground() instanceof SubmitOrderActivity);
		assertEquals("CONFIRMED", SessionManager.getLatestOrder().status);
		assertEquals("Your confirmation number is: 1002-00001", ServiceApp.texts(app, "checkout_submit_order_label2").get(0));

		// once confirmed, the app takes the customer's orders from the server again: this one is among them
		app.tab(1);
		app.tap("Past Orders");
		assertEquals(Arrays.asList("Order # 1002-00001", "Order # 1001-00417"), ServiceApp.texts(app, "tvPastOrdersOrderNumber"));
	}

	private static void payOnAccount(AppDriver app, String number) {
		app.tap("checkout_summary_payment");
		app.tap("Account Receivable");
		app.type("payment_account_number", number);
		app.back();
	}

	private static void placeOrder(AppDriver app) {
		app.tap("placeOrderButton");
		OrderApp.proceed(app); // a debuggable build asks before it orders from a live store
	}
}
