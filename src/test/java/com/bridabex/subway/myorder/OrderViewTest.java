package com.bridabex.subway.myorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bridabex.subway.R;
import com.bridabex.subway.TabBarActivity;
import com.bridabex.subway.entities.OrderEntity;
import com.bridabex.subway.host.AppDriver;
import com.bridabex.subway.host.TestApp;
import com.bridabex.subway.ordering.SessionManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 9, My Order's rows: rows close and open (the current item and one in the other column), a closed
 * row shows its item's total whichever of Price/Calories was picked, Calories switches the figures, and a
 * name and instructions typed on a row stay with its item, also when the app, started again, opens on My
 * Order.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderViewTest {
	@Test
	public void rowsCaloriesAndInstructionsKeptOverARestart() throws Exception {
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

		// the sub opened: its name and instructions; closed again, the item's total
		app.tap("order_sub_image_expand_collapse");
		app.type("order_input_name", "Pat's");
		app.type("order_input_instructions", "No onions");
		assertEquals("Pat's", order.orderItems.get(0).name);
		assertEquals("No onions", order.orderItems.get(0).instructions);
		app.tap("order_sub_image_expand_collapse");
		String subRow = "order_text_value_top CustomTextView \"";
		assertTrue(app.describe(), app.describe().contains(subRow + "$5.49\""));

		app.tap("Calories");
		assertEquals("Total Calories", app.text("order_total_layout_subtotal_text"));
		assertEquals("250 cal", app.text("order_total_layout_subtotal"));
		assertTrue(app.describe(), app.describe().contains(subRow + "250 cal\""));
		assertFalse(app.describe().contains("order_total_layout_sales_tax"));
		assertFalse(app.describe().contains("order_total_layout_tips_text_field"));
		app.tap("Price");
		assertTrue(app.describe(), app.describe().contains(subRow + "$5.49\""));
		assertEquals("$7.38", app.text("order_total_layout_subtotal"));

		// started again, the app opens on My Order (the order has items), its rows drawn from storage;
		// Edit opens them all: the name and instructions are there
		TestApp.restart(app);
		for (int i = 0; i < 20 && !(app.top() instanceof TabBarActivity); i++) app.waitMs(500);
		assertTrue(app.describe(), app.foreground() instanceof OrderViewActivity);
		app.tap("order_main_edit");
		assertEquals(R.id.order_input_name, app.find("Pat's").getId());
		assertEquals(R.id.order_input_instructions, app.find("No onions").getId());
	}
}
