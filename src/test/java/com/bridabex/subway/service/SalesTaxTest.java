package com.bridabex.subway.service;

import static org.junit.Assert.assertEquals;

import com.bridabex.subway.host.AppDriver;
import com.bridabex.subway.host.TestApp;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SalesTaxTest {
	@Test
	public void myOrderShowsTheTaxAndDiscountsTheServerComputes() throws Exception {
		AppDriver app = TestApp.start();
		ServiceApp.selectStore(app, "1002");
		ServiceApp.orderChips(app);
		// $1.42 at the store's 8.875%
		assertEquals(Arrays.asList("$1.42", "$0.13", "$1.55"), totals(app));

		// a code the server doesn't know changes nothing, and says so
		app.type("my_order_promo_code_text_field", "BOGUS");
		app.tap("my_order_promo_code_submit_button");
		assertEquals("The promo code BOGUS is not valid.", ServiceApp.texts(app, "my_order_promo_code_error_message_label").get(0));
		assertEquals(Arrays.asList("$1.42", "$0.13", "$1.55"), totals(app));

		// a promo code: 10% off, and the tax on what is left
		app.type("my_order_promo_code_text_field", "SAVE10");
		app.tap("my_order_promo_code_submit_button");
		assertEquals(Arrays.asList("10% off your order", "-$0.14"),
				Arrays.asList(ServiceApp.texts(app, "order_total_layout_discount_text").get(0), ServiceApp.texts(app, "order_total_layout_discount").get(0)));
		assertEquals(Arrays.asList("$1.42", "$0.11", "$1.39"), totals(app));
	}

	private static java.util.List<String> totals(AppDriver app) {
		return Arrays.asList(ServiceApp.texts(app, "order_total_layout_subtotal").get(0),
				ServiceApp.texts(app, "order_total_layout_sales_tax").get(0), ServiceApp.texts(app, "order_total_layout_total").get(0));
	}
}
