package com.bridabex.subway.mysubway.favorites;

import static com.bridabex.subway.myorder.OrderApp.price;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.bridabex.subway.dao.OrderItemDAO;
import com.bridabex.subway.entities.OrderItemEntity;
import com.bridabex.subway.host.AppDriver;
import com.bridabex.subway.myorder.AddToFavoritesActivity;
import com.bridabex.subway.myorder.OrderApp;
import com.bridabex.subway.myorder.OrderViewActivity;
import com.bridabex.subway.ordering.SessionManager;
import com.bridabex.subway.service.RestServiceClient;
import com.bridabex.subway.settings.SettingsStore;
import org.apache.http.message.BasicHeader;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 10, Favorites: My Order's "Add to Favorites" saves a named copy of an item (the order's item stays
 * as it was); signed in, the copy goes to the server, which gives it back after a sign-out and sign-in.
 * The Favorites list opens a row (meal, instructions), shows calories, adds the favorite to the order
 * after the store check while another store is current (at that store's prices; the favorite stays), and
 * in edit mode deletes it, on the server too.
 */
@RunWith(RobolectricTestRunner.class)
public class FavoriteItemTest {
	/** The favorites listed (the list pads itself with empty rows). */
	private static int rows(AppDriver app) {
		return app.describe().split("btnFavoritesAddOrder ", -1).length - 1;
	}

	@Test
	public void favoriteSavedKeptByTheServerListedAddedAtAnotherStoreAndDeleted() throws Exception {
		AppDriver app = OrderApp.start();
		OrderApp.signIn(app);
		OrderApp.orderSub(app, "btnMenu_Item__Size6", "Italian Bread", "Baked Chips", "Bottled Water");
		app.tap("Add to Favorites");
		assertTrue(app.describe(), app.foreground() instanceof AddToFavoritesActivity);
		app.type("order_input_name", "Pat's lunch");
		app.type("order_input_instructions", "Toasted, please");
		app.tap("Save");
		assertTrue(app.describe(), app.foreground() instanceof OrderViewActivity);
		assertNotEquals("Pat's lunch", SessionManager.getCurrentOrder().orderItems.get(0).name);

		// signed out, the device forgets it; signed in again, the server gives it back
		app.tab(4);
		app.tap("checkout_sign_out");
		app.tab(1);
		assertEquals(0, rows(app));
		app.tab(4);
		app.type("checkout_email", "demo@example.com");
		app.type("checkout_password", "demo1234");
		app.tap("checkout_sign_in");

		// the order emptied, another store chosen
		app.tab(0);
		app.tap("order_actions_row_delete");
		OrderApp.selectLexington(app);
		assertEquals("1002", SessionManager.getCurrentOrder().store.key);

		app.tab(1);
		assertTrue(app.describe(), app.foreground() instanceof FavoritesActivity);
		assertEquals(1, rows(app));
		assertEquals("6\" Turkey Breast", app.text("tvFavoritesOrderName"));
		assertEquals("Italian Bread, Turkey", app.text("tvFavoritesOrderDescription"));
		assertEquals("$8.07", app.text("tvFavoritesPrice"));
		assertFalse(app.describe().contains("Toasted, please"));
		app.tap("ivFavoritesDiscloseRightImage");
		assertEquals("$5.49", app.text("tvFavoritesPrice"));
		assertEquals("$8.07", app.text("tvFavoritesTotal"));
		assertEquals("Baked Chips", app.text("tvFavoritesDetailsDetail"));
		assertEquals("$0.99", app.text("tvFavoritesDetailsPrice"));
		assertEquals("Toasted, please", app.text("tvFavoritesInstructions"));
		app.tap("tvFavoritesPrice");
		assertEquals("250 cal", app.text("tvFavoritesPrice"));
		assertEquals("380 cal", app.text("tvFavoritesTotal"));
		assertEquals("130 cal", app.text("tvFavoritesDetailsPrice"));
		app.tap("tvFavoritesPrice");

		// made at #1001, it goes into the #1002 order at #1002's prices; the favorite stays
		app.tap("Add to Order");
		assertTrue(app.describe(), app.foreground() instanceof OrderViewActivity);
		OrderItemEntity added = SessionManager.getCurrentOrder().orderItems.get(0);
		assertTrue(added.flags.contains("$IsFromFavorite"));
		assertEquals("Pat's lunch", added.name);
		assertEquals("Toasted, please", app.text("order_input_instructions"));
		assertEquals(6.04 + 1.09 + 1.75, price(app, "order_total_layout_subtotal"), 0.001);
		app.tab(1);
		assertEquals(1, rows(app));
		// tapped twice at once, each tap adds an item of its own
		android.view.View add = app.find("btnFavoritesAddOrder");
		add.performClick();
		add.performClick();
		app.settle();
		java.util.List<OrderItemEntity> items = SessionManager.getCurrentOrder().orderItems;
		assertEquals(3, items.size());
		assertNotEquals(items.get(1).key, items.get(2).key);
		app.tab(1);

		app.tap("Edit");
		app.tap("btnFavoritesDeleteFavorite");
		app.waitMs(500); // the row slides out
		assertEquals(0, new JSONArray(RestServiceClient.getBodyWithHeader(SettingsStore.getInstance().getSecureSubwayServiceUrl()
				+ "/Profile/FavoriteItems", new BasicHeader("BasicAuthentication", SessionManager.getCustomer().getCredentials()))).length());
		assertEquals(0, new OrderItemDAO().findFavorites().size());
		assertEquals(0, rows(app));
		assertFalse(app.describe().contains("edit_button"));
		assertEquals(3, SessionManager.getCurrentOrder().orderItems.size());
	}
}
