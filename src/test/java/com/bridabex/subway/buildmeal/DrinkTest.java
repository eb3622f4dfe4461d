package com.bridabex.subway.buildmeal;

import static com.bridabex.subway.buildmeal.BuildSteps.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.GridView;
import com.bridabex.subway.R;
import com.bridabex.subway.entities.FoodItemEntity;
import com.bridabex.subway.entities.OrderItemEntity;
import com.bridabex.subway.host.AppDriver;
import com.bridabex.subway.myorder.OrderViewActivity;
import com.bridabex.subway.ordering.SessionManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Drinks and sides are added from the drinks screen: a fountain drink or a cookie by its flavor, a bottled one by a tap; Order puts them in the order. */
@RunWith(RobolectricTestRunner.class)
public class DrinkTest {
	@Test
	public void drinksScreenAddsDrinksToTheOrder() throws Exception {
		AppDriver app = BuildSteps.newOrder();
		app.tap("Drinks");
		assertEquals("$0.00", app.text("genericTwoColumnPriceButton"));
		assertEquals("1.5 oz bag", app.text("col1Label2"));

		tapRow(app, R.id.lstColumnTwo, R.id.col1RowImage, "Fountain Drink");
		assertTrue(app.describe(), app.describe().contains("Tap to Add"));
		GridView flavors = (GridView) app.find("gvDrinksFountainPanel");
		assertEquals("Cola", ((FoodItemEntity) flavors.getAdapter().getItem(0)).displayName);
		app.tap("DrinkFountainPanelImage");
		assertEquals("$1.99", app.text("genericTwoColumnPriceButton"));
		tapRow(app, R.id.lstColumnTwo, R.id.col1RowImage, "Bottled Water");
		assertEquals("$3.88", app.text("genericTwoColumnPriceButton"));
		tapRow(app, R.id.lstColumnOne, R.id.col1RowImage, "Chocolate Chip Cookie");
		assertEquals("Chocolate Chip", ((FoodItemEntity) flavors.getAdapter().getItem(0)).displayName);
		app.tap("DrinkFountainPanelImage");
		assertEquals("$4.57", app.text("genericTwoColumnPriceButton"));
		app.tap("generic_two_columns_order");

		assertTrue(app.describe(), app.foreground() instanceof OrderViewActivity);
		OrderItemEntity drinks = SessionManager.getCurrentOrder().orderItems.get(0);
		assertEquals(3, drinks.orderMenuItems.size());
		assertEquals(4.57, drinks.totalPrice, 0.001);
		String screen = app.describe();
		assertTrue(screen, screen.contains("\"Fountain Drink - Cola\"") && screen.contains("\"Bottled Water\"") && screen.contains("\"Chocolate Chip Cookie - Chocolate Chip\"") && screen.contains("\"$4.57\""));
	}
}
