package com.bridabex.subway.checkout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bridabex.subway.entities.OrderEntity;
import com.bridabex.subway.host.AppDriver;
import com.bridabex.subway.ordering.SessionManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeliveryOrderTest {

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
		app.type("settings_delivery_street", "101 Market St");
		app.type("settings_delivery_city", "San Diego");
		app.tap("settings_delivery_state");
		CheckoutSteps.spin(app, "state_wheel_view", 4);
		app.tap("state_picker_layout");
		assertEquals("CA", app.text("settings_delivery_state"));
		app.type("settings_delivery_zip", "92101");
		app.type("checkout_time_tip_text", "2");
		assertEquals("$2.99", app.text("checkout_time_delivery_value"));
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
