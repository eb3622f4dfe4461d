package com.bridabex.subway.service;

import static org.junit.Assert.assertEquals;

import com.bridabex.subway.host.AppDriver;
import com.bridabex.subway.myorder.OrderApp;
import com.bridabex.subway.host.TestApp;
import java.util.Arrays;
import java.util.Collections;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {
	@Test
	public void aCustomersFavoriteStoresAndItemsAreKeptByTheServer() throws Exception {
		AppDriver app = TestApp.start();
		OrderApp.signIn(app);

		// a favorite store (its detail's star) and a favorite item (My Order, Add to Favorites)
		ServiceApp.search(app, "#1002");
		app.tap("locator_list_button");
		app.tap("Lexington Ave & E 53rd St");
		app.tap("store_detail_star_image");
		app.tap("Stores");
		ServiceApp.orderChips(app);
		app.tap("order_actions_row_favorite");
		app.type("order_input_name", "Afternoon snack");
		app.tap("order_add_to_favorites_save_button");

		// signed out, the device forgets them
		app.tab(4);
		app.tap("checkout_sign_out");
		app.tab(1);
		app.tap("btnMySubwayFavorites");
		assertEquals(Collections.emptyList(), ServiceApp.texts(app, "tvFavoritesPrice"));
		app.tap("btnMySubwayStores");
		assertEquals(Collections.emptyList(), ServiceApp.texts(app, "tvLocatorStoreDetailStoreNumber"));

		// signed in again, the server gives them back
		app.tab(4);
		app.type("checkout_email", "demo@example.com");
		app.type("checkout_password", "demo1234");
		app.tap("checkout_sign_in");
		app.tab(1);
		assertEquals(Arrays.asList("Store #1002"), ServiceApp.texts(app, "tvLocatorStoreDetailStoreNumber"));
		app.tap("btnMySubwayFavorites");
		assertEquals(Arrays.asList("Drinks & Sides"), ServiceApp.texts(app, "tvFavoritesOrderName"));
		assertEquals(Arrays.asList("$1.29"), ServiceApp.texts(app, "tvFavoritesPrice"));
	}
}
