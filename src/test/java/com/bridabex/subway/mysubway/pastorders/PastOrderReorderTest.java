package com.bridabex.subway.mysubway.pastorders;

import static com.bridabex.subway.myorder.OrderApp.price;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bridabex.subway.checkout.SubmitOrderActivity;
import com.bridabex.subway.entities.OrderItemEntity;
import com.bridabex.subway.entities.OrderMenuItemEntity;
import com.bridabex.subway.host.AppDriver;
import com.bridabex.subway.myorder.OrderApp;
import com.bridabex.subway.myorder.OrderViewActivity;
import com.bridabex.subway.ordering.SessionManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A submitted order (a sub made a meal, through checkout) is listed on My Subway's Past Orders with
 * its confirmation number and total, and "Add to Order" copies it, meal included, into the new order.
 */
@RunWith(RobolectricTestRunner.class)
public class PastOrderReorderTest {
	@Test
	public void submittedOrderListedAndReordered() throws Exception {
		AppDriver app = OrderApp.start();
		OrderApp.orderSub(app, "btnMenu_Item__Size6", "Italian Bread", "Baked Chips", "Bottled Water");
		String total = app.text("order_total_layout_total");
		OrderApp.checkoutAsGuest(app);
		assertTrue(app.describe(), app.foreground() instanceof SubmitOrderActivity);
		String confirmation = app.text("checkout_submit_order_label2").replace("Your confirmation number is: ", "");
		assertTrue(confirmation, confirmation.startsWith("1001-"));
		assertEquals(0, SessionManager.getCurrentOrder().orderItems.size());

		app.tab(1);
		app.tap("Past Orders");
		assertTrue(app.describe(), app.foreground() instanceof PastOrdersActivity);
		assertEquals("Order # " + confirmation, app.text("tvPastOrdersOrderNumber"));
		assertEquals(total, app.text("tvPrice"));
		app.find("6\" Turkey Breast");

		app.tap("Add to Order");
		assertTrue(app.describe(), app.foreground() instanceof OrderViewActivity);
		assertEquals(1, SessionManager.getCurrentOrder().orderItems.size());
		OrderItemEntity item = SessionManager.getCurrentOrder().orderItems.get(0);
		assertTrue(item.flags.contains("$IsFromPastOrders"));
		OrderMenuItemEntity sub = item.orderMenuItems.get(0);
		assertEquals(2, sub.orderFoodItems.size());
		assertEquals(2, sub.orderCombo.comboOrderMenuItems.size());
		assertEquals("Italian Bread, Turkey", app.text("order_text_description"));
		app.find("Baked Chips");
		app.find("Bottled Water");
		assertEquals(5.49 + 0.99 + 1.59, price(app, "order_total_layout_subtotal"), 0.001);
		assertEquals(total, app.text("order_total_layout_total"));
	}
}
