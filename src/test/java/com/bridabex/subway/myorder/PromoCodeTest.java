package com.bridabex.subway.myorder;

import static com.bridabex.subway.myorder.OrderApp.price;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;
import com.bridabex.subway.R;
import com.bridabex.subway.entities.OrderEntity;
import com.bridabex.subway.host.AppDriver;
import com.bridabex.subway.ordering.SessionManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 9, My Order's promo code: the server refuses an unknown code (its message in red, no discount, the
 * total unchanged); two known codes give the server's two discount rows, the larger first, and a total
 * less both with the tax on what is left.
 */
@RunWith(RobolectricTestRunner.class)
public class PromoCodeTest {
	@Test
	public void unknownCodeRefusedTwoCodesDiscountLargerFirst() throws Exception {
		AppDriver app = OrderApp.start();
		OrderApp.orderSub(app, "Italian Bread");
		for (int i = 0; i < 3; i++) app.tap("right"); // four subs: $21.96
		OrderEntity order = SessionManager.getCurrentOrder();
		double total = price(app, "order_total_layout_total");

		app.type("my_order_promo_code_text_field", "NOSUCHCODE");
		app.tap("Apply");
		TextView message = (TextView) app.find("my_order_promo_code_error_message_label");
		assertEquals("The promo code NOSUCHCODE is not valid.", message.getText().toString());
		assertEquals(app.foreground().getColor(R.color.Red), message.getCurrentTextColor());
		assertFalse(app.describe().contains("order_total_layout_discount "));
		assertEquals(0.0, order.discountTotal, 0.001);
		assertEquals(total, price(app, "order_total_layout_total"), 0.001);

		app.type("my_order_promo_code_text_field", "SAVE10,SUB5OFF");
		app.tap("Apply");
		assertEquals(app.foreground().getColor(R.color.Black), ((TextView) app.find("my_order_promo_code_error_message_label")).getCurrentTextColor());
		assertEquals(2, order.discounts.size());
		String shown = app.describe();
		int first = shown.indexOf("\"$5 off orders of $20 or more\""), second = shown.indexOf("\"10% off your order\"");
		assertTrue(shown, first > 0 && second > first);
		assertTrue(shown, shown.contains("\"-$5.00\"") && shown.contains("\"-$2.20\""));
		assertEquals(7.20, order.discountTotal, 0.001);
		double tax = price(app, "order_total_layout_sales_tax");
		assertEquals(1.31, tax, 0.001); // 8.875% of $14.76
		assertEquals(21.96 - 7.20 + tax, price(app, "order_total_layout_total"), 0.001);
	}
}
