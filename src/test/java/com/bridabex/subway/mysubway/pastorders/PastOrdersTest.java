package com.bridabex.subway.mysubway.pastorders;

import static com.bridabex.subway.myorder.OrderApp.price;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.bridabex.subway.R;
import com.bridabex.subway.checkout.SubmitOrderActivity;
import com.bridabex.subway.entities.OrderItemEntity;
import com.bridabex.subway.host.AppDriver;
import com.bridabex.subway.myorder.OrderApp;
import com.bridabex.subway.myorder.OrderViewActivity;
import com.bridabex.subway.ordering.SessionManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 11, Past orders and re-order (PastOrdersActivity), signed in: an order the server refuses (paid on
 * a store account not the customer's) is listed with a warning that tells the server's reason; paid on
 * the customer's own account it is accepted, and the app takes the customer's orders from the server
 * again (the new one, with its total, and the one the server kept); "Add to Order" copies the new one,
 * meal included, into the order; signing out removes them from the device.
 */
@RunWith(RobolectricTestRunner.class)
public class PastOrdersTest {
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

	/** From the checkout summary: pays on the store account of this number and places the order. */
	private static void placeOnAccount(AppDriver app, String number) {
		app.tap("checkout_summary_payment");
		app.tap("Account Receivable");
		app.type("payment_account_number", number);
		app.back();
		app.tap("placeOrderButton");
		OrderApp.proceed(app);
	}

	@Test
	public void ordersListedWithTheServersVerdictAndReordered() throws Exception {
		AppDriver app = OrderApp.start();
		OrderApp.signIn(app);
		OrderApp.selectLexington(app);
		OrderApp.orderSub(app, "btnMenu_Item__Size6", "Italian Bread", "Baked Chips", "Bottled Water");
		String total = app.text("order_total_layout_total");
		app.tap("Checkout");
		app.tap("btnCheckoutNext"); // pick-up now
		OrderApp.proceed(app);
		placeOnAccount(app, "AR-0000"); // not this customer's account at #1002
		assertEquals("This store does not take account orders for this account.", app.text("message"));
		app.tap("OK");

		app.tab(1);
		app.tap("Past Orders");
		assertEquals("Problem with Order | true\nOrder # 1001-00417 | false\n", rows(app));
		assertEquals("Lexington Ave & E 53rd St", app.text("tvPastOrdersStoreName"));
		app.tap("warningIcon");
		assertEquals("Problem with Order", app.text("alertTitle"));
		assertEquals("This store does not take account orders for this account.", app.text("message"));
		app.tap("OK");

		app.tab(0);
		placeOnAccount(app, "AR-1234");
		assertTrue(app.describe(), app.foreground() instanceof SubmitOrderActivity);
		assertEquals("Your confirmation number is: 1002-00001", app.text("checkout_submit_order_label2"));
		assertEquals(0, SessionManager.getCurrentOrder().orderItems.size());
		app.tab(1);
		assertEquals("Order # 1002-00001 | false\nOrder # 1001-00417 | false\n", rows(app));
		assertEquals(total, app.text("tvPrice"));

		app.tap("Add to Order");
		assertTrue(app.describe(), app.foreground() instanceof OrderViewActivity);
		OrderItemEntity item = SessionManager.getCurrentOrder().orderItems.get(0);
		assertTrue(item.flags.contains("$IsFromPastOrders"));
		assertEquals(2, item.orderMenuItems.get(0).orderCombo.comboOrderMenuItems.size());
		assertEquals("Italian Bread, Turkey", app.text("order_text_description"));
		app.find("Baked Chips");
		app.find("Bottled Water");
		assertEquals(6.04 + 1.09 + 1.75, price(app, "order_total_layout_subtotal"), 0.001);
		assertEquals(total, app.text("order_total_layout_total"));

		app.tab(4);
		app.tap("checkout_sign_out");
		app.tab(1);
		assertEquals("", rows(app));
	}
}
