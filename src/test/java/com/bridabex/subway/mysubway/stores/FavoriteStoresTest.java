package com.bridabex.subway.mysubway.stores;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import com.bridabex.subway.R;
import com.bridabex.subway.dao.FavoriteStoreDao;
import com.bridabex.subway.host.AppDriver;
import com.bridabex.subway.locator.LocatorApp;
import com.bridabex.subway.locator.StoreDetailActivity;
import com.bridabex.subway.myorder.OrderApp;
import com.bridabex.subway.ordering.SessionManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 12, Favorite stores (FavoriteStoresActivity): stores starred on their detail are listed nearest
 * first; edit mode deletes one; a row opens the store's detail, calls it, or selects it for the order.
 * Signed in, the server keeps them across a sign-out and sign-in.
 */
@RunWith(RobolectricTestRunner.class)
public class FavoriteStoresTest {
	@Test
	public void favoriteStoresListsNearestFirstDeletesInEditModeAndOpensCallsSelects() throws Exception {
		AppDriver app = LocatorApp.start();
		OrderApp.signIn(app);
		app.tab(2);
		LocatorApp.list(app);
		favorite(app, "Newark Ave, Jersey City");
		favorite(app, "Broadway & W 34th St");

		app.tab(1);
		app.tap("btnMySubwayStores");
		assertTrue(app.foreground() instanceof FavoriteStoresActivity);
		// favored #1004 first; listed by distance from the position
		assertEquals(Arrays.asList("Store #1001 4.1 mi", "Store #1004 4.6 mi"), rows(app));

		app.tap("Edit");
		LocatorApp.tap(app, row(app, "Store #1004"), R.id.delete_button);
		assertEquals(Arrays.asList("Store #1001 4.1 mi"), rows(app));
		assertEquals(Arrays.asList("1001"), new FavoriteStoreDao().getStoreKeys());

		// out of edit mode: a row opens the store's detail, Call asks and calls, Select makes it the order's store
		app.tap("edit_button");
		app.tap("Store #1001");
		assertTrue(app.foreground() instanceof StoreDetailActivity);
		assertEquals("212-555-0134", app.text("tvLocatorStoreDetailStorePhoneNumber"));
		app.back();
		assertTrue(app.foreground() instanceof FavoriteStoresActivity);
		LocatorApp.tap(app, row(app, "Store #1001"), R.id.btnStoreListCallPhone);
		assertTrue(app.describe().contains("Place call to 212-555-0134 ?"));
		app.tap("Call");
		assertEquals("tel:212-555-0134", app.leftApp.get(app.leftApp.size() - 1).getDataString());
		assertEquals("1003", SessionManager.getCurrentOrder().store.key);
		LocatorApp.tap(app, row(app, "Store #1001"), R.id.btnLocatorStoreDetailSelect);
		assertEquals("1001", SessionManager.getCurrentOrder().store.key);
		assertEquals("Broadway & W 34th St", app.text("main_title_store_label"));

		// signed in, the server keeps them: signed out, the device forgets them; signed in again, they are back
		app.tab(4);
		app.tap("checkout_sign_out");
		app.tab(1);
		assertEquals(Arrays.asList(), rows(app));
		app.tab(4);
		app.type("checkout_email", "demo@example.com");
		app.type("checkout_password", "demo1234");
		app.tap("checkout_sign_in");
		app.tab(1);
		assertEquals(Arrays.asList("Store #1001 4.1 mi"), rows(app));
	}

	/** Opens the store's detail from the locator list, ticks its star and goes back. */
	private static void favorite(AppDriver app, String name) {
		app.tap(name);
		app.tap("store_detail_star_image");
		app.tap("Stores");
	}

	private static List<View> storeRows(AppDriver app) {
		ViewGroup list = (ViewGroup) app.find("lvFavoriteStores");
		List<View> out = new ArrayList<View>();
		for (int i = 0; i < list.getChildCount(); i++) {
			if (list.getChildAt(i).findViewById(R.id.tvLocatorStoreDetailStoreNumber) != null) out.add(list.getChildAt(i));
		}
		return out;
	}

	private static List<String> rows(AppDriver app) {
		List<String> out = new ArrayList<String>();
		for (View row : storeRows(app)) out.add(LocatorApp.describe(row));
		return out;
	}

	private static View row(AppDriver app, String number) {
		for (View row : storeRows(app)) if (LocatorApp.describe(row).startsWith(number + " ")) return row;
		throw new AssertionError("no row " + number + " in " + rows(app));
	}
}
