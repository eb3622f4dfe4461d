package com.bridabex.subway.checkout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.GridView;
import com.bridabex.subway.entities.FoodItemEntity;
import com.bridabex.subway.entities.OrderEntity;
import com.bridabex.subway.host.AppDriver;
import com.bridabex.subway.host.TestApp;
import com.bridabex.subway.ordering.SessionManager;
import com.bridabex.subway.utility.LocationImageViewActivity;
import java.util.Calendar;
import java.util.TimeZone;
import kankan.wheel.widget.WheelView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 16, drop-off (TimeActivity), after the store's promotion at My Order's Checkout (Jobs 9, 18): the
 * promotion opens the drinks with its cookie when accepted and is noted on the order when declined; a delivery under the store's minimum marks the summary's time part; drop-off at a location of
 * the day's schedule, at one of its times, is placed.
 */
@RunWith(RobolectricTestRunner.class)
public class DropOffOrderTest {
	@Test
	public void storePromotionDeliveryUnderItsMinimumThenDropOffAtALocationsTimeIsPlaced() throws Exception {
		AppDriver app = TestApp.startAt(40.7505, -73.988); // Broadway & W 34th St, with drop-off locations
		CheckoutSteps.orderSub(app, "btnMenu_Item__Size6");

		// the server offers the store's promotion on the way to checkout; accepted, it opens the drinks & sides with
		// its cookie picked out, a tap adds it; left unordered, it is offered again
		app.tap("order_main_checkout");
		app.tap("Accept");
		GridView cookies = (GridView) app.find("gvDrinksFountainPanel");
		assertEquals("Chocolate Chip", ((FoodItemEntity) cookies.getAdapter().getItem(0)).displayName);
		app.tap("DrinkFountainPanelImage");
		assertEquals("$0.69", app.text("genericTwoColumnPriceButton"));
		app.back();
		// declined, it is noted on the order
		app.tap("order_main_checkout");
		assertTrue(app.describe(), app.describe().contains("Add a Cookie?"));
		app.tap("No Thanks");
		assertTrue(app.describe(), SessionManager.getCurrentOrder().flags.contains("$CookiePromotion"));
		app.tap("checkout_continue");
		CheckoutSteps.fillCustomer(app, "dot.drop@example.com");
		app.tap("btnCheckoutNext");

		// delivery of a 6" sub ($5.49) is under the store's $10 minimum: the summary marks the time part
		app.tap("btnCheckoutTimeDelivery");
		app.type("settings_delivery_street", "731 Lexington Ave");
		app.type("settings_delivery_city", "New York");
		app.tap("settings_delivery_state");
		CheckoutSteps.spin(app, "state_wheel_view", 32);
		app.tap("state_picker_layout");
		app.type("settings_delivery_zip", "10022");
		app.tap("btnCheckoutNext");
		if (app.dialog() != null) app.tap("Proceed"); // a different day than today, late in the day
		app.tap("Cash");
		app.tap("btnCheckoutNext");
		assertTrue(app.describe(), app.foreground() instanceof CheckoutSummaryActivity);
		assertTrue(CheckoutSteps.warns(app, "image_view_warning_pickup_delivery"));
		assertTrue(!CheckoutSteps.warns(app, "image_view_warning_customer") && !CheckoutSteps.warns(app, "image_view_warning_locator")
				&& !CheckoutSteps.warns(app, "image_view_warning_payment"));

		// drop-off instead: the locations of the day's schedule (weekdays); a weekday a year ahead, on the store's clock
		app.tap("checkout_summary_pickup_delivery_time");
		app.tap("btnCheckoutTimeDropOff");
		OrderEntity order = SessionManager.getCurrentOrder();
		app.tap("tvCheckoutTimeViewDay");
		CheckoutSteps.spin(app, "year", ((WheelView) app.find("year")).f() + 1);
		Calendar day = Calendar.getInstance(TimeZone.getTimeZone("America/New_York"));
		day.setTime(order.pickupDeliveryTime);
		day.set(Calendar.DAY_OF_MONTH, 1);
		while (day.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY || day.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) day.add(Calendar.DATE, 1);
		CheckoutSteps.spin(app, "day_of_month", day.get(Calendar.DAY_OF_MONTH) - 1);
		app.tap("drop_off_image_expand_collapse");
		assertEquals("Empire Lobby", app.text("drop_off_location"));
		app.tap("btnImage");
		assertTrue(app.describe(), app.foreground() instanceof LocationImageViewActivity);
		app.tap("Done");
		app.tap("drop_off_image_expand_collapse");
		app.tap("11:30 AM");
		assertEquals("1001-D1", order.settings.dropOffLocationKey);
		day.set(Calendar.HOUR_OF_DAY, 11);
		day.set(Calendar.MINUTE, 30);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		assertEquals(day.getTime(), order.pickupDeliveryTime);

		app.back(); // closes the date picker
		app.back();
		if (app.dialog() != null) app.tap("Proceed"); // a different day than today, unless said before
		assertTrue(app.describe(), app.foreground() instanceof CheckoutSummaryActivity);
		assertEquals("Drop-Off", app.text("checkout_summary_pickup_delivery_title"));
		assertTrue(!CheckoutSteps.warns(app, "image_view_warning_pickup_delivery"));

		app.tap("placeOrderButton");
		app.tap("Proceed"); // the live store warning; the declined promotion isn't offered again
		assertTrue(app.describe(), app.foreground() instanceof SubmitOrderActivity);
		CheckoutSteps.waitFor(app, "Your order will be dropped-off:", 10);
		assertEquals("Your order will be dropped-off:", app.text("checkout_submit_order_label3"));
		assertEquals("1001-00001", SessionManager.getLatestOrder().confirmationNumber);
	}
}
