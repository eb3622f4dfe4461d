package com.bridabex.subway.myorder;

import static com.bridabex.subway.myorder.OrderApp.price;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.bridabex.subway.R;
import com.bridabex.subway.TabBarActivity;
import com.bridabex.subway.buildmeal.BuildSteps;
import com.bridabex.subway.entities.OrderEntity;
import com.bridabex.subway.host.AppDriver;
import com.bridabex.subway.host.TestApp;
import com.bridabex.subway.ordering.SessionManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 9, My Order (OrderViewActivity): a sandwich and a drink in rows that close and open (the current
 * item and one in the other column), a total of the items plus the tax the server prices for them; a
 * name and instructions typed on a row stay with its item (also when the app, started again, opens on My
 * Order); a quantity step has the tax priced again; Calories switches the figures (a closed row shows its
 * item's total either way); a tip is added; an item's Delete takes it out, and Edit → Delete asks first
 * (Cancel keeps the order, Accept empties it, back to the New Order menu).
 */
@RunWith(RobolectricTestRunner.class)
public class OrderViewTest {
	@Test
	public void rowsTotalsWithServerTaxQuantityCaloriesTipAndDeletes() throws Exception {
		AppDriver app = OrderApp.start();
		OrderApp.orderSub(app, "Italian Bread");
		app.tap("order_main_add");
		app.tap("Drinks");
		BuildSteps.tapRow(app, R.id.lstColumnTwo, R.id.col1RowImage, "Bottled Water");
		app.tap("generic_two_columns_order");
		OrderEntity order = SessionManager.getCurrentOrder();

		// the drink, added last, is the current item, open; the sub waits closed in the other column
		assertTrue(app.describe().contains("order_others_list_items"));
		assertFalse(app.describe().contains("order_quantity_layout"));
		app.tap("order_others_image_expand_collapse");
		assertFalse(app.describe().contains("order_others_list_items"));
		assertEquals("$1.89", app.text("order_text_value_top"));
		assertEquals(5.49 + 1.89, price(app, "order_total_layout_subtotal"), 0.001);
		double tax = price(app, "order_total_layout_sales_tax");
		assertEquals(0.65, tax, 0.001); // 8.875% of $7.38: the server priced these items
		assertEquals(5.49 + 1.89 + tax, price(app, "order_total_layout_total"), 0.001);

		// the sub opened: its name and instructions, a second sandwich (the server prices the tax again)
		app.tap("order_sub_image_expand_collapse");
		app.type("order_input_name", "Pat's");
		app.type("order_input_instructions", "No onions");
		assertEquals("Pat's", order.orderItems.get(0).name);
		assertEquals("No onions", order.orderItems.get(0).instructions);
		app.tap("right");
		assertEquals("Quantity:(x2)", app.text("order_text_quantity"));
		assertEquals(2 * 5.49 + 1.89, price(app, "order_total_layout_subtotal"), 0.001);
		assertNotEquals(tax, price(app, "order_total_layout_sales_tax"), 0.001);
		tax = price(app, "order_total_layout_sales_tax");
		assertEquals(2 * 5.49 + 1.89 + tax, price(app, "order_total_layout_total"), 0.001);

		// closed, the row shows its item's total, in calories too
		app.tap("order_sub_image_expand_collapse");
		String subRow = "order_text_value_top CustomTextView \"";
		assertTrue(app.describe(), app.describe().contains(subRow + "$10.98\""));
		app.tap("Calories");
		assertEquals("Total Calories", app.text("order_total_layout_subtotal_text"));
		assertEquals("500 cal", app.text("order_total_layout_subtotal"));
		assertTrue(app.describe(), app.describe().contains(subRow + "500 cal\""));
		assertFalse(app.describe().contains("order_total_layout_sales_tax"));
		assertFalse(app.describe().contains("order_total_layout_tips_text_field"));
		app.tap("Price");
		assertTrue(app.describe(), app.describe().contains(subRow + "$10.98\""));

		// a tip (store #1001 takes tips on pick-up orders) is added to the total
		app.type("order_total_layout_tips_text_field", "2.00");
		assertEquals(2.0, order.tipTotal, 0.001);
		assertEquals(2 * 5.49 + 1.89 + tax + 2.0, price(app, "order_total_layout_total"), 0.001);
		assertEquals("Total: " + app.text("order_total_layout_total"), app.text("order_total_price"));

		app.tap("order_actions_row_delete"); // the current item: the drink
		assertEquals(1, order.orderItems.size());
		assertFalse(app.describe().contains("Bottled Water"));
		assertEquals(2 * 5.49, price(app, "order_total_layout_subtotal"), 0.001);

		// started again, the app opens on My Order (the order has items), its rows drawn from storage;
		// Edit opens them all: the name and instructions are there
		TestApp.restart(app);
		for (int i = 0; i < 20 && !(app.top() instanceof TabBarActivity); i++) app.waitMs(500);
		assertTrue(app.describe(), app.foreground() instanceof OrderViewActivity);
		TestApp.declineNotice(app); // the region notice, where it shows
		app.tap("order_main_edit");
		assertEquals(R.id.order_input_name, app.find("Pat's").getId());
		assertEquals(R.id.order_input_instructions, app.find("No onions").getId());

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
