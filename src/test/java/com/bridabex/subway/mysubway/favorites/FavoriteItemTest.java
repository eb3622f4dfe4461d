package com.bridabex.subway.mysubway.favorites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.bridabex.subway.dao.OrderItemDAO;
import com.bridabex.subway.entities.OrderItemEntity;
import com.bridabex.subway.host.AppDriver;
import com.bridabex.subway.myorder.AddToFavoritesActivity;
import com.bridabex.subway.myorder.OrderApp;
import com.bridabex.subway.myorder.OrderViewActivity;
import com.bridabex.subway.ordering.SessionManager;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * An item saved as a favorite (a named copy, from My Order's "Add to Favorites") is listed on My
 * Subway's Favorites and goes back into the order as a new item, the favorite staying.
 */
@RunWith(RobolectricTestRunner.class)
public class FavoriteItemTest {
	/** The favorites listed (the list pads itself with empty rows). */
	private static int rows(AppDriver app) {
		return app.describe().split("btnFavoritesAddOrder ", -1).length - 1;
	}

	@Test
	public void savedFavoriteListedAndAddedBackToOrder() throws Exception {
		AppDriver app = OrderApp.start();
		OrderApp.orderSub(app, "Italian Bread");
		app.tap("Add to Favorites");
		assertTrue(app.describe(), app.foreground() instanceof AddToFavoritesActivity);
		app.type("order_input_name", "Pat's lunch");
		app.tap("Save");
		assertTrue(app.describe(), app.foreground() instanceof OrderViewActivity);
		List<OrderItemEntity> favorites = new OrderItemDAO().findFavorites();
		assertEquals(1, favorites.size());
		assertEquals("Pat's lunch", favorites.get(0).name);
		assertNotEquals("Pat's lunch", SessionManager.getCurrentOrder().orderItems.get(0).name); // the order's item is left as it was

		app.tab(1);
		assertTrue(app.describe(), app.foreground() instanceof FavoritesActivity);
		assertEquals(1, rows(app));
		assertEquals("6\" Turkey Breast", app.text("tvFavoritesOrderName"));
		assertEquals("Italian Bread, Turkey", app.text("tvFavoritesOrderDescription"));
		assertEquals("$5.49", app.text("tvFavoritesPrice"));

		app.tap("Add to Order");
		assertTrue(app.describe(), app.foreground() instanceof OrderViewActivity);
		List<OrderItemEntity> items = SessionManager.getCurrentOrder().orderItems;
		assertEquals(2, items.size());
		OrderItemEntity added = items.get(1);
		assertTrue(added.flags.contains("$IsFromFavorite"));
		assertEquals("Pat's lunch", added.name);
		assertEquals("Italian Bread, Turkey", app.text("order_text_description"));
		assertEquals(2 * 5.49, OrderApp.price(app, "order_total_layout_subtotal"), 0.001);

		app.tab(1);
		assertEquals(1, rows(app));
		assertEquals("Italian Bread, Turkey", app.text("tvFavoritesOrderDescription"));
	}
}
