package com.bridabex.subway.checkout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import com.bridabex.subway.entities.OrderEntity;
import com.bridabex.subway.host.AppDriver;
import com.bridabex.subway.ordering.SessionManager;
import kankan.wheel.widget.WheelView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PickupOrderTest {
	@Test
	public void pickUpAtAChosenTimeIsValidatedPlacedAndConfirmedWithTheServersNumber() throws Exception {
		AppDriver app = CheckoutSteps.startInSanDiego();
		CheckoutSteps.orderSub(app, "btnMenu_Item__Size6");
		app.tap("order_main_checkout");
		app.tap("checkout_continue");
		CheckoutSteps.fillCustomer(app, "pat.lee@example.com");
		app.tap("btnCheckoutNext");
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
		app.tap("Cash");
		app.tap("btnCheckoutNext");
		assertTrue(app.describe(), app.foreground() instanceof CheckoutSummaryActivity);
		for (String warning : new String[] {"image_view_warning_customer", "image_view_warning_locator",
				"image_view_warning_pickup_delivery", "image_view_warning_payment"}) {
			assertTrue(warning, app.foreground().findViewById(app.find("placeOrderButton").getResources()
					.getIdentifier(warning, "id", "com.bridabex.subway")).getVisibility() != View.VISIBLE);
		}

		app.tap("placeOrderButton");
		app.tap("Proceed"); // a debuggable build asks before it orders from a live store
		assertTrue(app.describe(), app.foreground() instanceof SubmitOrderActivity);
		// the stand-in numbers its orders <store>-<count>: this is its first
		assertEquals("3001-00001", SessionManager.getLatestOrder().confirmationNumber);
		assertEquals("Your confirmation number is: 3001-00001", app.text("checkout_submit_order_label2"));
	}
}
