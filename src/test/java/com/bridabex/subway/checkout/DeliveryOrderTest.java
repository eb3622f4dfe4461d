package com.bridabex.subway.checkout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import com.bridabex.subway.entities.OrderEntity;
import com.bridabex.subway.host.AppDriver;
import com.bridabex.subway.ordering.SessionManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 16, Pick-up, delivery or drop-off; time; address; tip (TimeActivity): a delivery, its address
 * from the device's position or typed (placed by the geocoder, with its distance to the store), a tip and
 * a time, priced with the store's delivery charge and placed.
 */
@RunWith(RobolectricTestRunner.class)
public class DeliveryOrderTest {
	/** Types the street and zip code and presses the keyboard's action key. */
	private static void address(AppDriver app, String street, String zip) {
		app.type("settings_delivery_street", street);
		app.type("settings_delivery_zip", zip);
		app.enter("settings_delivery_zip");
	}

	@Test
	public void deliveryWithAnAddressAndATipIsPricedWithItsDeliveryCharge() throws Exception {
		AppDriver app = CheckoutSteps.startInSanDiego();
		CheckoutSteps.orderSub(app, "btnMenu_Item__Size12");
		app.tap("right"); // two footlongs: over the store's delivery minimum
		app.tap("order_main_checkout");
		app.tap("checkout_continue");
		CheckoutSteps.fillCustomer(app, "dee.lane@example.com");
		app.tap("btnCheckoutNext");

		app.tap("btnCheckoutTimeDelivery");
		// the address of the device's position: the nearest one the geocoder knows
		app.tap("Use Current Location");
		assertEquals("455 5th Ave San Diego CA 92101", app.text("settings_delivery_street") + " " + app.text("settings_delivery_city")
				+ " " + app.text("settings_delivery_state") + " " + app.text("settings_delivery_zip"));
		// a typed address is placed and its distance to the store shown; one that can't be placed changes nothing
		address(app, "1020 Garnet Ave", "92109");
		assertEquals("8.01 mi", app.text("checkout_time_distance_store_value"));
		address(app, "9 Nowhere Rd", "00000");
		assertEquals("8.01 mi", app.text("checkout_time_distance_store_value"));
		address(app, "101 Market St", "92101");
		// a tip is rounded half up to the cent
		app.type("checkout_time_tip_text", "2.675");
		assertEquals(2.68, SessionManager.getCurrentOrder().tipTotal, 0.001);
		assertEquals("$2.68", app.text("checkout_time_tip_text"));
		app.type("checkout_time_tip_text", "2");
		assertEquals("$2.99", app.text("checkout_time_delivery_value"));
		assertEquals("$2.00", app.text("checkout_time_tip_text"));
		// the keyboard's plain action key (no key event) in the tip field leaves the screen as it is
		((EditText) app.find("checkout_time_tip_text")).onEditorAction(EditorInfo.IME_NULL);
		app.settle();
		assertTrue(app.describe(), app.foreground() instanceof TimeActivity);
		assertEquals("$2.00", app.text("checkout_time_tip_text"));
		CheckoutSteps.chooseTomorrowAtOnePm(app);
		app.tap("btnCheckoutNext");
		app.tap("Proceed"); // a different day than today
		app.tap("Cash");
		app.tap("btnCheckoutNext");
		assertTrue(app.describe(), app.foreground() instanceof CheckoutSummaryActivity);

		OrderEntity order = SessionManager.getCurrentOrder();
		assertEquals(17.98, order.totalPrice, 0.001);
		assertEquals(2.99, order.deliveryCharge, 0.001);
		assertEquals(2.00, order.tipTotal, 0.001);
		assertEquals(order.totalPrice + order.salesTax + 2.99 + 2.00, order.grandTotal, 0.001);
		assertEquals(SessionManager.formatPrice(order.grandTotal), app.text("tvCheckoutFirstViewTotalPrice"));

		// the server re-prices the order (sales tax) and accepts it only when its totals hold
		app.tap("placeOrderButton");
		app.tap("Proceed");
		assertTrue(app.describe(), app.foreground() instanceof SubmitOrderActivity);
		OrderEntity placed = SessionManager.getLatestOrder();
		assertEquals(1.39, placed.salesTax, 0.001);
		assertEquals(17.98 + 1.39 + 2.99 + 2.00, placed.grandTotal, 0.001);
		assertEquals("Your order will be delivered on:", app.text("checkout_submit_order_label3"));
	}
}
