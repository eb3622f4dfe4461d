package com.bridabex.subway.myorder;

import static com.bridabex.subway.myorder.OrderApp.price;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bridabex.subway.host.AppDriver;
import com.bridabex.subway.ordering.SessionManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * My Order's deletes: an item's Delete takes that item out; Edit → Delete asks first, Cancel keeps
 * the order and Accept empties it, back to the New Order menu.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderDeleteTest {
	@Test
	public void itemDeleteAndConfirmedOrderDelete() throws Exception {
		AppDriver app = OrderApp.start();
		OrderApp.orderSub(app, "Italian Bread");
		OrderApp.orderDrink(app, "Bottled Water");
		assertEquals(2, SessionManager.getCurrentOrder().orderItems.size());

		app.tap("order_actions_row_delete"); // the current item: the drink
		assertEquals(1, SessionManager.getCurrentOrder().orderItems.size());
		assertFalse(app.describe().contains("Bottled Water"));
		assertEquals(5.49, price(app, "order_total_layout_subtotal"), 0.001);

		app.tap("order_main_edit");
		app.tap("order_main_delete");
		assertEquals("Are you sure you want to delete the current order?", app.text("message"));
		app.tap("Cancel");
		assertEquals(1, SessionManager.getCurrentOrder().orderItems.size());
		assertTrue(app.describe(), app.foreground() instanceof OrderViewActivity);

		app.tap("order_main_delete");
		app.tap("Accept");
		assertEquals(0, SessionManager.getCurrentOrder().orderItems.size());
		assertTrue(app.describe(), app.foreground() instanceof MyOrderActivity);
		assertFalse(app.describe().contains("my_order_button"));
	}
}
