package com.bridabex.subway.locator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import com.bridabex.subway.R;
import com.bridabex.subway.host.AppDriver;
import com.bridabex.subway.ordering.SessionManager;
import com.bridabex.subway.utility.LocationImageViewActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Store detail's services and cards, its call, directions and photo, and selecting the store from it. */
@RunWith(RobolectricTestRunner.class)
public class StoreDetailActionsTest {
	@Test
	public void storeDetailShowsServicesAndCardsCallsGuidesShowsThePhotoAndSelects() throws Exception {
		AppDriver app = LocatorApp.start();
		LocatorApp.list(app);
		app.tap("Broadway & W 34th St");
		assertTrue(app.foreground() instanceof StoreDetailActivity);
		String screen = app.describe();
		for (String service : new String[] {"tvStoreDetailAppFriendly TextView \"Accepts online orders\"", "tvStoreDetailIsDelivery TextView \"YES\"",
				"tvStoreDetailDeliveryMiles TextView \"2 mi.\"", "tvStoreDetailDeliveryMinimum TextView \"$10.00\"",
				"tvStoreDetailPickupMiles TextView \"5 mi.\"", "tvStoreDetailPickupMaxCash TextView \"$75.00\"",
				"store_detail_drop_off_indicator TextView \"Drop-off\""}) {
			assertTrue(service + " in " + screen, screen.contains(service));
		}
		// cash, and the four cards the store takes, in their fixed order
		assertEquals(View.VISIBLE, app.find("cash_image").getVisibility());
		int[] cards = {R.id.credit_cards_image_1, R.id.credit_cards_image_2, R.id.credit_cards_image_3, R.id.credit_cards_image_4};
		int[] art = {R.drawable.visa_credit_card, R.drawable.mastercard_credit_card, R.drawable.discover_credit_card, R.drawable.amex_credit_card};
		for (int i = 0; i < 4; i++) {
			assertEquals(art[i], shadowOf(((ImageView) app.foreground().findViewById(cards[i])).getDrawable()).getCreatedFromResId());
		}

		app.tap("Call");
		assertTrue(app.describe().contains("Place call to 212-555-0134 ?"));
		app.tap("Call");
		Intent call = app.leftApp.get(app.leftApp.size() - 1);
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:212-555-0134", call.getDataString());

		// directions from the position to the store, in a maps app
		app.tap("Directions");
		Intent directions = app.leftApp.get(app.leftApp.size() - 1);
		assertEquals(Intent.ACTION_VIEW, directions.getAction());
		assertTrue(directions.getDataString(), directions.getDataString().startsWith("http://maps.google.com/maps?saddr=40.69")
				&& directions.getDataString().endsWith("&daddr=40.7505,-73.988"));

		app.tap("btnStoreImage");
		assertTrue(app.describe(), app.foreground() instanceof LocationImageViewActivity);
		assertEquals("Broadway & W 34th St", app.text("location_image_title"));
		assertNotNull(((ImageView) app.find("location_image")).getDrawable());
		app.tap("Done");
		assertTrue(app.foreground() instanceof StoreDetailActivity);

		// the order's own store: no Select; #1003 takes no cards, so none are shown
		app.tap("Stores");
		LocatorApp.list(app);
		app.tap("rlStoreLocatorListItem");
		assertEquals("Store #1003", app.text("tvLocatorStoreDetailStoreNumber"));
		assertFalse(app.find("btnLocatorStoreDetailSelect").isEnabled());
		for (int card : cards) assertEquals(View.GONE, app.foreground().findViewById(card).getVisibility());
		app.tap("Stores");

		// Select on the detail makes the store the order's and goes back to the locator
		LocatorApp.list(app);
		app.tap("Broadway & W 34th St");
		app.tap("btnLocatorStoreDetailSelect");
		assertTrue(app.describe(), app.foreground() instanceof LocatorActivity);
		assertEquals("1001", SessionManager.getCurrentOrder().store.key);
		assertEquals("Broadway & W 34th St", app.text("main_title_store_label"));
	}
}
