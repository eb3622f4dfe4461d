package com.bridabex.subway.locator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.bridabex.subway.R;
import com.bridabex.subway.dao.FavoriteStoreDao;
import com.bridabex.subway.host.AppDriver;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StoreDetailTest {
	@Test
	public void storeDetailShowsItsHoursAndTogglesItAsAFavorite() throws Exception {
		AppDriver app = LocatorApp.start();
		// the selected store's info window on the map opens its detail
		app.tap("balloon_item_title");
		assertTrue(app.foreground() instanceof StoreDetailActivity);
		assertEquals("Store #1003", app.text("tvLocatorStoreDetailStoreNumber"));

		assertEquals(Arrays.asList("Sunday 9:00 AM to 7:00 PM", "Monday 7:00 AM to 9:00 PM", "Tuesday 7:00 AM to 9:00 PM",
				"Wednesday 7:00 AM to 9:00 PM", "Thursday 7:00 AM to 9:00 PM", "Friday 7:00 AM to 9:00 PM",
				"Saturday 9:00 AM to 7:00 PM"), hours(app, "llLocatorStoreHours"));
		app.tap("Ordering");
		assertEquals("Monday 7:30 AM to 8:30 PM", hours(app, "llLocatorOrderingHours").get(1));
		app.tap("btnDeliveryHours");
		assertEquals(Collections.nCopies(7, "Closed"), hoursOnly(app, "llLocatorDeliveryHours"));

		assertEquals("Add to Favorites", app.text("store_detail_remove_favorites_label"));
		app.tap("store_detail_star_image");
		assertEquals("Remove from Favorites", app.text("store_detail_remove_favorites_label"));
		assertEquals(Arrays.asList("1003"), new FavoriteStoreDao().getStoreKeys());
		app.tap("store_detail_star_image");
		assertEquals("Add to Favorites", app.text("store_detail_remove_favorites_label"));
		assertEquals(Collections.emptyList(), new FavoriteStoreDao().getStoreKeys());

		app.tap("Stores");
		assertTrue(app.foreground() instanceof LocatorActivity);
	}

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
		for (String day : hours(app, table)) out.add(day.substring(day.indexOf(' ') + 1));
		return out;
	}
}
