package com.bridabex.subway.mysubway.favorites;

import static com.bridabex.subway.myorder.OrderApp.price;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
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
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Signed in, "Add to Favorites" saves the named copy and sends it to the server. The Favorites list
 * (padded with empty rows) opens a row (meal, instructions), switches it to calories, adds it to the
 * order after the store check while another store is current (at that store's prices), and in edit
 * mode deletes it on the server too.
 */
@RunWith(RobolectricTestRunner.class)
public class FavoritesScreenTest {
	/** The favorite items the server holds for the signed-in customer. */
	private static JSONArray onServer() throws Exception {
		return new JSONArray(RestServiceClient.getBodyWithHeader(SettingsStore.getInstance().getSecureSubwayServiceUrl()
				+ "/Profile/FavoriteItems", new BasicHeader("BasicAuthentication", SessionManager.getCustomer().getCredentials())));
	}

	@Test
	public void favoriteSentListedOpenedAddedAtAnotherStoreAndDeleted() throws Exception {
		AppDriver app = OrderApp.start();
		OrderApp.signIn(app);
		OrderApp.orderSub(app, "Italian Bread", "Baked Chips", "Bottled Water");
		app.tap("Add to Favorites");
		assertTrue(app.describe(), app.foreground() instanceof AddToFavoritesActivity);
		app.type("order_input_name", "Pat's lunch");
		app.type("order_input_instructions", "Toasted, please");
		app.tap("Save");
		assertTrue(app.describe(), app.foreground() instanceof OrderViewActivity);
		JSONObject sent = onServer().getJSONObject(0);
		assertEquals("Pat's lunch", sent.getString("name"));
		assertEquals("Toasted, please", sent.getString("instructions"));
		assertEquals("1001", sent.getString("store"));
		assertTrue(new OrderItemDAO().findFavorites().get(0).flags.contains("$SynchronizedFromServer"));

		// the order emptied, another store chosen
		app.tap("order_actions_row_delete");
		OrderApp.selectLexington(app);
		assertEquals("1002", SessionManager.getCurrentOrder().store.key);

		app.tab(1);
		assertTrue(app.describe(), app.foreground() instanceof FavoritesActivity);
		assertEquals(7, ((ListView) app.find("lvFavoritesListView")).getAdapter().getCount());
		assertEquals(1, app.describe().split("btnFavoritesAddOrder ", -1).length - 1);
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
		assertEquals("$5.49", app.text("tvFavoritesPrice"));

		// made at #1001, it goes into the #1002 order at #1002's prices
		app.tap("Add to Order");
		assertTrue(app.describe(), app.foreground() instanceof OrderViewActivity);
		OrderItemEntity added = SessionManager.getCurrentOrder().orderItems.get(0);
		assertTrue(added.flags.contains("$IsFromFavorite"));
		assertEquals("Toasted, please", app.text("order_input_instructions"));
		assertEquals(6.04 + 1.09 + 1.75, price(app, "order_total_layout_subtotal"), 0.001);

		app.tab(1);
		app.tap("Edit");
		app.tap("btnFavoritesDeleteFavorite");
		app.waitMs(500); // the row slides out
		assertEquals(0, onServer().length());
		assertEquals(0, new OrderItemDAO().findFavorites().size());
		assertFalse(app.describe().contains("tvFavoritesOrderName"));
		assertFalse(app.describe().contains("edit_button"));
		assertEquals(1, SessionManager.getCurrentOrder().orderItems.size());
	}
}
