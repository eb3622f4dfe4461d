package com.bridabex.subway.specials;

import static com.bridabex.subway.myorder.OrderApp.price;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListAdapter;
import com.bridabex.subway.entities.SpecialEntity;
import com.bridabex.subway.host.AppDriver;
import com.bridabex.subway.myorder.OrderApp;
import com.bridabex.subway.ordering.SessionManager;
import com.bridabex.subway.service.EntityService;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 13, Specials (SpecialsActivity): the Specials tab lists the store's specials (its menu's own and the server's current ones), marks
 * them viewed (the tab's badge goes), and Redeem puts a special's promo code on the order, which
 * then shows the discount the server gives for it.
 */
@RunWith(RobolectricTestRunner.class)
public class SpecialsRedeemTest {
	@Test
	public void storeSpecialsListedViewedAndRedeemed() throws Exception {
		AppDriver app = OrderApp.start();
		OrderApp.orderSub(app, "Italian Bread");
		assertTrue(app.describe(), app.describe().contains("BadgeView \"2\"")); // the menu's own two, unviewed

		app.tab(3);
		assertTrue(app.describe(), app.foreground() instanceof SpecialsActivity);
		ListAdapter list = ((android.widget.ListView) app.find("lvSpecials")).getAdapter();
		Set<String> titles = new HashSet<String>();
		for (int i = 0; i < list.getCount(); i++) titles.add(((SpecialEntity) list.getItem(i)).title);
		// the ended "Spring 2020 deal" is not among them
		assertEquals(new HashSet<String>(Arrays.asList("Make it a Meal", "Platter Welcome Offer", "$5 off $20", "10% off",
				"First order 15% off")), titles);
		for (SpecialEntity special : EntityService.getInstance().getSpecials(SessionManager.getCurrentStore())) {
			assertTrue(special.title, special.flags.contains("$SpecialIsViewed"));
		}
		// the badge is counted beside the specials request, which on a busy host may store the server's
		// specials mid-count: the count at the next visit is the one checked
		app.tab(0);
		app.tab(3);
		assertFalse(app.describe(), app.describe().contains("BadgeView"));

		app.tap("10% off");
		assertEquals("Tap Redeem to take 10% off the whole order.", app.text("tvSpecialDetailDetails"));
		assertEquals("Offer expires on 12/31/2030", app.text("tvSpecialDetailExpirationDate"));
		app.tap("Redeem");
		assertEquals("SAVE10: 10% off your order ($0.55 off).", app.text("message"));
		app.tap("OK");
		assertEquals("SAVE10", SessionManager.getCurrentOrder().coupons);
		app.back();
		assertTrue(app.describe(), app.describe().contains("lvSpecials"));

		app.tab(0);
		assertEquals("-$0.55", app.text("order_total_layout_discount"));
		assertEquals(5.49 - 0.55 + price(app, "order_total_layout_sales_tax"), price(app, "order_total_layout_total"), 0.001);
	}
}
