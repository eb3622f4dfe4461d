package com.bridabex.subway.myorder;

import static com.bridabex.subway.myorder.OrderApp.price;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.TextView;
import com.bridabex.subway.R;
import com.bridabex.subway.host.AppDriver;
import com.bridabex.subway.ordering.SessionManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * My Order's promo code: the server refuses an unknown code (its message in red, no discount, the
 * total unchanged) and prices a known one (its discount row, the total less the discount).
 */
@RunWith(RobolectricTestRunner.class)
public class PromoCodeTest {
	@Test
	public void unknownCodeRefusedKnownCodeDiscounts() throws Exception {
		AppDriver app = OrderApp.start();
		OrderApp.orderSub(app, "Italian Bread");
		double total = price(app, "order_total_layout_total");

		app.type("my_order_promo_code_text_field", "NOSUCHCODE");
		app.tap("Apply");
		TextView message = (TextView) app.find("my_order_promo_code_error_message_label");
		assertEquals("The promo code NOSUCHCODE is not valid.", message.getText().toString());
		assertEquals(app.foreground().getColor(R.color.Red), message.getCurrentTextColor());
		assertFalse(app.describe().contains("order_total_layout_discount "));
		assertEquals(0.0, SessionManager.getCurrentOrder().discountTotal, 0.001);
		assertEquals(total, price(app, "order_total_layout_total"), 0.001);

		app.type("my_order_promo_code_text_field", "SAVE10");
		app.tap("Apply");
		assertEquals("SAVE10: 10% off your order ($0.55 off).", app.text("my_order_promo_code_error_message_label"));
		assertEquals(app.foreground().getColor(R.color.Black), ((TextView) app.find("my_order_promo_code_error_message_label")).getCurrentTextColor());
		assertEquals("10% off your order", app.text("order_total_layout_discount_text"));
		assertEquals("-$0.55", app.text("order_total_layout_discount"));
		double tax = price(app, "order_total_layout_sales_tax");
		assertEquals(0.44, tax, 0.001); // 8.875% of $4.94
		assertEquals(5.49 - 0.55 + tax, price(app, "order_total_layout_total"), 0.001);
	}
}
