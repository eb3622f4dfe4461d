package com.bridabex.subway.myorder;

import static com.bridabex.subway.myorder.OrderApp.price;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bridabex.subway.entities.OrderEntity;
import com.bridabex.subway.host.AppDriver;
import com.bridabex.subway.ordering.SessionManager;
import com.bridabex.subway.service.RestServiceClient;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * My Order: a sandwich and a drink show both rows and a total of the items plus the tax the
 * server prices (GetSalesTax); a quantity step and a tip change the total.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderTotalsTest {
	/** The sales tax the server stand-in gives for the order as it stands now. */
	private static double serverTax() {
		OrderEntity order = SessionManager.getCurrentOrder();
		return RestServiceClient.getSalesTaxForOrder(order, SessionManager.getCustomer().getEmail(), "MyOrder").optDouble("salesTax");
	}

	@Test
	public void sandwichAndDrinkTotalWithServerTaxQuantityAndTip() throws Exception {
		AppDriver app = OrderApp.start();
		OrderApp.orderSub(app, "Italian Bread");
		OrderApp.orderDrink(app, "Bottled Water");

		assertTrue(app.describe(), app.foreground() instanceof OrderViewActivity);
		assertEquals("6\" Turkey Breast", app.text("order_sub_text_name"));
		app.find("Bottled Water");
		assertEquals(5.49 + 1.89, price(app, "order_total_layout_subtotal"), 0.001);
		double tax = serverTax();
		assertEquals(0.66, tax, 0.011); // 8.875% of $7.38
		assertEquals(tax, price(app, "order_total_layout_sales_tax"), 0.001);
		assertEquals(5.49 + 1.89 + tax, price(app, "order_total_layout_total"), 0.001);

		// a second sandwich: the subtotal, the server's tax and the total follow
		app.tap("order_sub_image_expand_collapse");
		app.tap("right");
		assertEquals("Quantity:(x2)", app.text("order_text_quantity"));
		assertEquals(2 * 5.49 + 1.89, price(app, "order_total_layout_subtotal"), 0.001);
		tax = serverTax();
		assertEquals(tax, price(app, "order_total_layout_sales_tax"), 0.001);
		assertEquals(2 * 5.49 + 1.89 + tax, price(app, "order_total_layout_total"), 0.001);

		// a tip (store #1001 takes tips on pick-up orders) is added to the total
		app.type("order_total_layout_tips_text_field", "2.00");
		assertEquals(2.0, SessionManager.getCurrentOrder().tipTotal, 0.001);
		assertEquals(2 * 5.49 + 1.89 + tax + 2.0, price(app, "order_total_layout_total"), 0.001);
		assertEquals("Total: " + app.text("order_total_layout_total"), app.text("order_total_price"));
	}
}
