/*
 * Drives one Robolectric run through the store detail screen twice: first for the order's own
 * store #1003, opened from the map's info window, then for Broadway & W 34th St, opened from the
 * locator list. Screen state is read through AppDriver lookups by id or text and through the
 * describe() dump, while the order's store and the favorites are checked in SessionManager and
 * FavoriteStoreDao. The Stores tap returns to the locator before the list is opened, and Select
 * comes last because it leaves the detail screen. hours and hoursOnly turn an hours table into one
 * string per row.
 */
package com.bridabex.subway.locator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import com.bridabex.subway.R;
import com.bridabex.subway.dao.FavoriteStoreDao;
import com.bridabex.subway.host.AppDriver;
import com.bridabex.subway.ordering.SessionManager;
import com.bridabex.subway.utility.LocationImageViewActivity;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 3, Store detail (StoreDetailActivity): the order's own store, opened from its info window on the
 * map, shows its hours, no Select and no cards, and toggles as a favorite; another store, opened from the
 * list, shows its services and cards, calls, gives directions, shows its photo and is selected for the
 * order.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreDetailTest {
	@Test
	public void storeDetailShowsHoursServicesAndCardsTogglesAFavoriteCallsGuidesAndSelects() throws Exception {
		AppDriver app = LocatorApp.start();
		app.tap("balloon_item_title");
		assertTrue(app.foreground() instanceof StoreDetailActivity);
		assertEquals("Store #1003", app.text("tvLocatorStoreDetailStoreNumber"));
		assertFalse(app.find("btnLocatorStoreDetailSelect").isEnabled());
		// The same four ids are reused for the second store, where slot i must show art[i].
		int[] cards = {R.id.credit_cards_image_1, R.id.credit_cards_image_2, R.id.credit_cards_image_3, R.id.credit_cards_image_4};
		for (int card : cards) assertEquals(View.GONE, app.foreground().findViewById(card).getVisibility());

		// The default table lists seven rows, Sunday first, each row's weekday and hours joined by
		// a space.
		assertEquals(Arrays.asList("Sunday 9:00 AM to 7:00 PM", "Monday 7:00 AM to 9:00 PM", "Tuesday 7:00 AM to 9:00 PM",
				"Wednesday 7:00 AM to 9:00 PM", "Thursday 7:00 AM to 9:00 PM", "Friday 7:00 AM to 9:00 PM",
				"Saturday 9:00 AM to 7:00 PM"), hours(app, "llLocatorStoreHours"));
		app.tap("Ordering");
		assertEquals("Monday 7:30 AM to 8:30 PM", hours(app, "llLocatorOrderingHours").get(1));
		// Delivery rows are compared without their weekday, so one list of seven "Closed" covers
		// every day.
		app.tap("btnDeliveryHours");
		assertEquals(Collections.nCopies(7, "Closed"), hoursOnly(app, "llLocatorDeliveryHours"));

		assertEquals("Add to Favorites", app.text("store_detail_remove_favorites_label"));
		// Each tap flips both the label and the stored keys, so two taps leave the favorites empty
		// again.
		app.tap("store_detail_star_image");
		assertEquals("Remove from Favorites", app.text("store_detail_remove_favorites_label"));
		assertEquals(Arrays.asList("1003"), new FavoriteStoreDao().getStoreKeys());
		app.tap("store_detail_star_image");
		assertEquals("Add to Favorites", app.text("store_detail_remove_favorites_label"));
		assertEquals(Collections.emptyList(), new FavoriteStoreDao().getStoreKeys());
		app.tap("Stores");
		assertTrue(app.foreground() instanceof LocatorActivity);

		LocatorApp.list(app);
		app.tap("Broadway & W 34th St");
		String screen = app.describe();
		// Each entry is matched against the describe() dump as id, class name and quoted text; a
		// miss fails with the whole dump as its message.
		for (String service : new String[] {"tvStoreDetailAppFriendly TextView \"Accepts online orders\"", "tvStoreDetailIsDelivery TextView \"YES\"",
				"tvStoreDetailDeliveryMiles TextView \"2 mi.\"", "tvStoreDetailDeliveryMinimum TextView \"$10.00\"",
				"tvStoreDetailPickupMiles TextView \"5 mi.\"", "tvStoreDetailPickupMaxCash TextView \"$75.00\"",
				"store_detail_drop_off_indicator TextView \"Drop-off\""}) {
			assertTrue(service + " in " + screen, screen.contains(service));
		}
		// cash, and the four cards the store takes, in their fixed order
		assertEquals(View.VISIBLE, app.find("cash_image").getVisibility());
		int[] art = {R.drawable.visa_credit_card, R.drawable.mastercard_credit_card, R.drawable.discover_credit_card, R.drawable.amex_credit_card};
		for (int i = 0; i < 4; i++) {
			// getCreatedFromResId on the drawable's shadow gives the resource it was made from,
			// tying slot i to art[i].
			assertEquals(art[i], shadowOf(((ImageView) app.foreground().findViewById(cards[i])).getDrawable()).getCreatedFromResId());
		}

		// The first tap only shows the confirmation with the number; the second tap, on the
		// dialog's Call, sends the intent.
		app.tap("Call");
		assertTrue(app.describe().contains("Place call to 212-555-0134 ?"));
		app.tap("Call");
		// Intents that leave the app collect in leftApp, the newest last.
		Intent call = app.leftApp.get(app.leftApp.size() - 1);
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:212-555-0134", call.getDataString());
		// directions from the position to the store, in a maps app
		app.tap("Directions");
		Intent directions = app.leftApp.get(app.leftApp.size() - 1);
		assertEquals(Intent.ACTION_VIEW, directions.getAction());
		// The source is matched only by its 40.69 prefix, which the simulated 40.693 starts with;
		// the destination must be the store's own coordinates.
		assertTrue(directions.getDataString(), directions.getDataString().startsWith("http://maps.google.com/maps?saddr=40.69")
				&& directions.getDataString().endsWith("&daddr=40.7505,-73.988"));

		app.tap("btnStoreImage");
		assertTrue(app.describe(), app.foreground() instanceof LocationImageViewActivity);
		assertEquals("Broadway & W 34th St", app.text("location_image_title"));
		assertNotNull(((ImageView) app.find("location_image")).getDrawable());
		app.tap("Done");

		// Select makes the store the order's and goes back to the locator
		app.tap("btnLocatorStoreDetailSelect");
		assertTrue(app.describe(), app.foreground() instanceof LocatorActivity);
		// Key 1001 belongs to Broadway & W 34th St, the store opened from the list.
		assertEquals("1001", SessionManager.getCurrentOrder().store.key);
		assertEquals("Broadway & W 34th St", app.text("main_title_store_label"));
	}

	/**
	 * Reads every child row of the table with this id, e.g. "Monday 7:00 AM to 9:00 PM"; an empty
	 * table gives an empty list.
	 */
	private static List<String> hours(AppDriver app, String table) {
		ViewGroup rows = (ViewGroup) app.find(table);
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < rows.getChildCount(); i++) {
			View row = rows.getChildAt(i);
			out.add(((TextView) row.findViewById(R.id.tvLocatorStoreDetailWeekday)).getText() + " "
					+ ((TextView) row.findViewById(R.id.tvLocatorStoreDetailHours)).getText());
		}
		return out;
	}

	private static List<String> hoursOnly(AppDriver app, String table) {
		List<String> out = new ArrayList<String>();
		// Cuts at the first space, which ends the weekday: "Sunday Closed" gives "Closed".
		for (String day : hours(app, table)) out.add(day.substring(day.indexOf(' ') + 1));
		return out;
	}
}
