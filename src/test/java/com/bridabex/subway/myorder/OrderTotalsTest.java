package com.bridabex.subway.myorder;

import static com.bridabex.subway.myorder.OrderApp.price;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.bridabex.subway.host.AppDriver;
import com.bridabex.subway.ordering.SessionManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 9, My Order (OrderViewActivity): a sandwich and a drink show both rows and a total of the items
 * plus the tax the server prices for them (GetSalesTax); a quantity step has the tax priced again, a tip
 * is added to the total; an item's Delete takes it out, and Edit → Delete asks first (Cancel keeps the
 * order, Accept empties it, back to the New Order menu).
 */
@RunWith(RobolectricTestRunner.class)
public class OrderTotalsTest {
	@Test
	public void totalsWithServerTaxQuantityAndTipThenItemAndOrderDeleted() throws Exception {
		AppDriver app = OrderApp.start();
		OrderApp.orderSub(app, "Italian Bread");
		OrderApp.orderDrink(app, "Bottled Water");

		assertTrue(app.describe(), app.foreground() instanceof OrderViewActivity);
		assertEquals("6\" Turkey Breast", app.text("order_sub_text_name"));
		app.find("Bottled Water");
		assertEquals(5.49 + 1.89, price(app, "order_total_layout_subtotal"), 0.001);
		double tax = price(app, "order_total_layout_sales_tax");
		assertEquals(0.65, tax, 0.001); // 8.875% of $7.38: the server priced these items
		assertEquals(5.49 + 1.89 + tax, price(app, "order_total_layout_total"), 0.001);

		// a second sandwich: the subtotal, the server's tax and the total follow
		app.tap("order_sub_image_expand_collapse");
		app.tap("right");
		assertEquals("Quantity:(x2)", app.text("order_text_quantity"));
		assertEquals(2 * 5.49 + 1.89, price(app, "order_total_layout_subtotal"), 0.001);
		assertNotEquals(tax, price(app, "order_total_layout_sales_tax"), 0.001);
		tax = price(app, "order_total_layout_sales_tax");
		assertEquals(2 * 5.49 + 1.89 + tax, price(app, "order_total_layout_total"), 0.001);

		// a tip (store #1001 takes tips on pick-up orders) is added to the total
		app.type("order_total_layout_tips_text_field", "2.00");
		assertEquals(2.0, SessionManager.getCurrentOrder().tipTotal, 0.001);
		assertEquals(2 * 5.49 + 1.89 + tax + 2.0, price(app, "order_total_layout_total"), 0.001);
		assertEquals("Total: " + app.text("order_total_layout_total"), app.text("order_total_price"));

		app.tap("order_actions_row_delete"); // the current item: the drink
		assertEquals(1, SessionManager.getCurrentOrder().orderItems.size());
		assertFalse(app.describe().contains("Bottled Water"));
		assertEquals(2 * 5.49, price(app, "order_total_layout_subtotal"), 0.001);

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
