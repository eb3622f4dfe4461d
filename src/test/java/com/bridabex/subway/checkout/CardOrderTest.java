package com.bridabex.subway.checkout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bridabex.subway.entities.OrderEntity;
import com.bridabex.subway.host.AppDriver;
import com.bridabex.subway.host.AppHost;
import com.bridabex.subway.host.TestApp;
import com.bridabex.subway.ordering.SessionManager;
import com.bridabex.subway.settings.PaymentTypeActivity;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import kankan.wheel.widget.WheelView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Jobs 17 and 18, Payment type (PaymentTypeActivity) and the checkout summary, validation, place order
 * and confirmation (CheckoutSummaryActivity, SubmitOrderActivity): a customer registered on the way
 * chooses a pick-up time (the wheel refuses hours the store doesn't take orders) and pays by card; a
 * number failing the check digit marks the summary's payment part and Place Order names the fault; fixed,
 * the order is placed, confirmed with the server's number and its price log sent; the confirmation calls
 * the store, gives directions and asks for a Twitter sign-in to tweet. A second order skips the steps
 * done; signing out from the summary's account row marks its customer part.
 */
@RunWith(RobolectricTestRunner.class)
public class CardOrderTest {
	@Test
	public void newCustomerPaysByCardThenTheConfirmationsActionsAndASecondOrderSkipsDoneSteps() throws Exception {
		AppDriver app = CheckoutSteps.startInSanDiego();
		List<String> requests = new CopyOnWriteArrayList<>();
		AppHost.useServer(TestApp.relay(requests));
		CheckoutSteps.orderSub(app, "btnMenu_Item__Size6");
		app.tap("order_main_checkout");
		app.type("checkout_email_new_customer", "sam.card@example.com");
		app.tap("checkout_register");
		app.type("etSettingsCustomerFirst", "Sam");
		app.type("etSettingsCustomerLast", "Card");
		app.type("etSettingsCustomerPhone", "6195550199");
		app.type("etSettingsPassword", "secret12");
		app.type("etSettingsPasswordConfirm", "secret12");
		app.tap("btnCheckoutNext");
		// the order has its store: the trail skips the locator
		assertTrue(app.describe(), app.foreground() instanceof TimeActivity);
		CheckoutSteps.chooseTomorrowAtOnePm(app);
		OrderEntity order = SessionManager.getCurrentOrder();
		assertEquals(CheckoutSteps.tomorrowAt(13), order.pickupDeliveryTime);
		// 10 PM is after the store's order hours (7 AM - 9 PM): the wheel refuses it, the time stays
		CheckoutSteps.spin(app, "hour", 9);
		assertEquals(0, ((WheelView) app.find("hour")).f());
		assertEquals(CheckoutSteps.tomorrowAt(13), order.pickupDeliveryTime);
		app.tap("btnCheckoutNext");
		assertTrue(app.describe(), app.describe().contains("a different day than today"));
		app.tap("Proceed");

		// a card number that fails the check digit: the summary marks the payment, Place Order names the fault
		app.tap("Credit Card");
		app.tap("Visa");
		app.type("payment_card_holder", "Sam Card");
		app.type("payment_card_number", "4111111111111112");
		app.type("payment_exp_month", "12");
		app.type("payment_exp_year", "2030");
		app.type("payment_security_code", "123");
		app.type("payment_billing_street", "1 Main St");
		app.type("payment_billing_city", "San Diego");
		app.type("payment_billing_state", "CA");
		app.type("payment_billing_zip", "92101");
		app.tap("payment_remember_card");
		app.tap("btnCheckoutNext");
		assertTrue(app.describe(), CheckoutSteps.warns(app, "image_view_warning_payment"));
		assertTrue(!CheckoutSteps.warns(app, "image_view_warning_customer") && !CheckoutSteps.warns(app, "image_view_warning_locator") && !CheckoutSteps.warns(app, "image_view_warning_pickup_delivery"));
		app.tap("placeOrderButton");
		app.tap("Proceed"); // a debuggable build asks before it orders from a live store
		assertTrue(app.describe(), app.describe().contains("The credit card number is not valid. [code: 21]"));
		app.tap("OK");
		app.tap("checkout_summary_payment");
		assertTrue(app.describe(), app.foreground() instanceof PaymentTypeActivity);
		app.type("payment_card_number", "4111111111111111");
		app.back();
		assertTrue(app.describe(), !CheckoutSteps.warns(app, "image_view_warning_payment"));
		app.tap("placeOrderButton");
		app.tap("Proceed");
		assertTrue(app.describe(), app.foreground() instanceof SubmitOrderActivity);
		CheckoutSteps.waitFor(app, "Your confirmation number is", 10);
		assertEquals("Your confirmation number is: 3001-00001", app.text("checkout_submit_order_label2"));
		// the confirmed order's price log goes to the server
		assertTrue(requests.toString(), requests.contains("POST /SubwayService/PriceOrderLogs/3001-00001 200"));

		// call and directions leave the app; the tweet asks for a Twitter sign-in first
		app.tap("Call Store");
		app.tap("Call");
		app.tap("Directions");
		assertEquals("tel:619-555-0142", app.leftApp.get(0).getDataString());
		assertTrue(app.leftApp.get(1).getDataString(), app.leftApp.get(1).getDataString().endsWith("&daddr=32.7111,-117.1603"));
		app.tap("Tweet");
		app.tap("Tweet");
		assertTrue(app.describe(), app.describe().contains("I just placed my order at Gaslamp - 5th Ave from my phone."));
		app.tap("OK");

		// a second order: signed in, with customer info and store on file, Checkout goes straight to the time
		app.tap("btnCheckoutShowMyOrder");
		CheckoutSteps.orderSub(app, "btnMenu_Item__Size6");
		app.tap("order_main_checkout");
		assertTrue(app.describe(), app.foreground() instanceof TimeActivity);
		app.tap("btnCheckoutNext");
		if (app.dialog() != null) app.tap("Proceed"); // a different day than today, late in the day
		app.tap("Cash"); // the card was the first order's, not the customer's default
		app.tap("btnCheckoutNext");
		assertTrue(app.describe(), app.foreground() instanceof CheckoutSummaryActivity);
		assertTrue(!CheckoutSteps.warns(app, "image_view_warning_customer") && !CheckoutSteps.warns(app, "image_view_warning_payment"));

		// signing out from the summary's account row returns the order's settings to the defaults: the customer part is marked
		app.tap("checkout_summary_account");
		app.tap("checkout_sign_out");
		app.tap("Sign Out");
		app.back();
		assertTrue(app.describe(), CheckoutSteps.warns(app, "image_view_warning_customer"));
	}
}
