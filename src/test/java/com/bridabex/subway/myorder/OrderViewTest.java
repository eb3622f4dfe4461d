package com.bridabex.subway.myorder;

import static com.bridabex.subway.myorder.OrderApp.price;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.bridabex.subway.R;
import com.bridabex.subway.TabBarActivity;
import com.bridabex.subway.checkout.CheckoutActivity;
import com.bridabex.subway.entities.OrderEntity;
import com.bridabex.subway.host.AppDriver;
import com.bridabex.subway.host.TestApp;
import com.bridabex.subway.ordering.SessionManager;
import com.bridabex.subway.service.RestServiceClient;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * My Order's own controls: rows close and open (the current item and one in the other column), a
 * closed row shows its item's total whichever of Price/Calories was picked, Calories switches the
 * figures, a name and instructions typed on a row stay with its item (also when the app, started
 * again, opens on My Order), two promo codes give the server's two discount rows (the larger
 * first) and a total less both, and Checkout, after the store's promotion, hands the order on.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderViewTest {
	@Test
	public void rowsCaloriesInstructionsDiscountsAndCheckout() throws Exception {
		AppDriver app = OrderApp.start();
		OrderApp.orderSub(app, "Italian Bread");
		OrderApp.orderDrink(app, "Bottled Water");
		OrderEntity order = SessionManager.getCurrentOrder();

		// the drink, added last, is the current item, open; the sub waits closed in the other column
		assertTrue(app.describe().contains("order_others_list_items"));
		assertFalse(app.describe().contains("order_quantity_layout"));
		app.tap("order_others_image_expand_collapse");
		assertFalse(app.describe().contains("order_others_list_items"));
		assertEquals("$1.89", app.text("order_text_value_top"));

		// the sub opened: its name and instructions, its stepper (four of them); closed again, the item's total
		app.tap("order_sub_image_expand_collapse");
		app.type("order_input_name", "Pat's");
		app.type("order_input_instructions", "No onions");
		assertEquals("Pat's", order.orderItems.get(0).name);
		assertEquals("No onions", order.orderItems.get(0).instructions);
		for (int i = 0; i < 3; i++) app.tap("right");
		assertEquals("6\" Turkey Breast (x4)", app.text("order_sub_text_name"));
		app.tap("order_sub_image_expand_collapse");
		String subRow = "order_text_value_top CustomTextView \"";
		assertTrue(app.describe(), app.describe().contains(subRow + "$21.96\""));

		app.tap("Calories");
		assertEquals("Total Calories", app.text("order_total_layout_subtotal_text"));
		assertEquals("1000 cal", app.text("order_total_layout_subtotal"));
		assertTrue(app.describe(), app.describe().contains(subRow + "1000 cal\""));
		assertFalse(app.describe().contains("order_total_layout_sales_tax"));
		assertFalse(app.describe().contains("order_total_layout_tips_text_field"));
		app.tap("Price");
		assertTrue(app.describe(), app.describe().contains(subRow + "$21.96\""));
		assertEquals("$23.85", app.text("order_total_layout_subtotal"));

		// started again, the app opens on My Order (the order has items), its rows drawn from storage;
		// Edit opens them all: the name and instructions are there
		TestApp.restart(app);
		for (int i = 0; i < 20 && !(app.top() instanceof TabBarActivity); i++) app.waitMs(500);
		assertTrue(app.describe(), app.foreground() instanceof OrderViewActivity);
		app.tap("No Thank You"); // outside California the region notice shows on every start
		order = SessionManager.getCurrentOrder();
		app.tap("order_main_edit");
		assertEquals(R.id.order_input_name, app.find("Pat's").getId());
		assertEquals(R.id.order_input_instructions, app.find("No onions").getId());
		app.tap("order_main_done");

		// two codes: the server prices both, the larger discount first, the tax on what is left
		app.type("my_order_promo_code_text_field", "SAVE10,SUB5OFF");
		app.tap("Apply");
		assertEquals(2, order.discounts.size());
		assertEquals(7.38, order.discountTotal, 0.001);
		String shown = app.describe();
		int first = shown.indexOf("\"$5 off orders of $20 or more\""), second = shown.indexOf("\"10% off your order\"");
		assertTrue(shown, first > 0 && second > first);
		assertTrue(shown, shown.contains("\"-$5.00\"") && shown.contains("\"-$2.38\""));
		double tax = RestServiceClient.getSalesTaxForOrder(order, SessionManager.getCustomer().getEmail(), "MyOrder").optDouble("salesTax");
		assertEquals(1.46, tax, 0.001); // 8.875% of $16.47
		assertEquals(tax, price(app, "order_total_layout_sales_tax"), 0.001);
		assertEquals(23.85 - 7.38 + tax, price(app, "order_total_layout_total"), 0.001);

		// Checkout: the store's promotion is offered first; declined, it is not offered again, and the
		// order, its store and a pick-up time of now go on to the checkout screens
		app.tap("Checkout");
		assertEquals("Add a Cookie?", app.text("alertTitle"));
		app.tap("No Thanks");
		assertTrue(order.flags.contains("$CookiePromotion"));
		assertTrue(app.describe(), app.foreground() instanceof CheckoutActivity);
		assertEquals("1001", order.settings.store.key);
		assertNotNull(order.pickupDeliveryTime);
		assertEquals(23.85 - 7.38 + tax, order.grandTotal, 0.001);
	}
}
