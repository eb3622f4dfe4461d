package com.bridabex.subway.mysubway.pastorders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.bridabex.subway.R;
import com.bridabex.subway.host.AppDriver;
import com.bridabex.subway.myorder.OrderApp;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Past Orders shows each order's status: one the server refused is marked with a warning that
 * tells the server's reason; a confirmed one (the customer's order the server keeps) shows its
 * number and no warning.
 */
@RunWith(RobolectricTestRunner.class)
public class PastOrderStatusTest {
	/** The shown past-order rows as "order number | warning shown". */
	private static String rows(AppDriver app) {
		ViewGroup list = (ViewGroup) app.find("lvPastOrderList");
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView number = (TextView) list.getChildAt(i).findViewById(R.id.tvPastOrdersOrderNumber);
			if (number == null) continue;
			out.append(number.getText()).append(" | ")
					.append(list.getChildAt(i).findViewById(R.id.warningIcon).getVisibility() == View.VISIBLE).append('\n');
		}
		return out.toString();
	}

	@Test
	public void refusedOrderWarnsWithTheServersReason() throws Exception {
		AppDriver app = OrderApp.start();
		OrderApp.signIn(app);
		OrderApp.selectLexington(app);
		OrderApp.orderSub(app, "Italian Bread");
		app.tap("Checkout");
		app.tap("btnCheckoutNext"); // pick-up now
		OrderApp.proceed(app);
		app.tap("checkout_summary_payment");
		app.tap("Account Receivable");
		app.type("payment_account_number", "AR-0000"); // not this customer's account at #1002
		app.back();
		app.tap("placeOrderButton");
		OrderApp.proceed(app);
		assertEquals("This store does not take account orders for this account.", app.text("message"));
		app.tap("OK");

		app.tab(1);
		app.tap("Past Orders");
		assertEquals("Problem with Order | true\nOrder # 1001-00417 | false\n", rows(app));
		assertEquals("Lexington Ave & E 53rd St", app.text("tvPastOrdersStoreName"));
		app.tap("warningIcon");
		assertEquals("Problem with Order", app.text("alertTitle"));
		assertEquals("This store does not take account orders for this account.", app.text("message"));
	}
}
