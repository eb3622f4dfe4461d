package com.bridabex.subway.buildmeal;

import static com.bridabex.subway.buildmeal.BuildSteps.food;
import static com.bridabex.subway.buildmeal.BuildSteps.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bridabex.subway.R;
import com.bridabex.subway.entities.OrderEntity;
import com.bridabex.subway.entities.OrderFoodItemEntity;
import com.bridabex.subway.entities.OrderMenuItemEntity;
import com.bridabex.subway.host.AppDriver;
import com.bridabex.subway.myorder.OrderViewActivity;
import com.bridabex.subway.ordering.SessionManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A 6-inch and a footlong of the same sub go through the builder (bread, cheese, vegetables, sauce,
 * an extra) and land in the order, each priced by its size: the size's price plus charged extras,
 * calories from the chosen portions.
 */
@RunWith(RobolectricTestRunner.class)
public class BuildSubTest {
	@Test
	public void sixInchAndFootlongAreBuiltAndOrdered() throws Exception {
		AppDriver app = BuildSteps.newOrder();
		app.tap("Subs");
		tapRow(app, R.id.lvMenuItem, R.id.btnMenu_Item__Size6, "Turkey Breast");
		assertEquals("6\" Turkey Breast", app.text("tvBuild_View_Title"));
		food(app, "Italian Bread");
		assertEquals("on Italian Bread", app.text("tvBuild_View_Type_Of_Bread"));
		food(app, "American Cheese");
		food(app, "American Cheese"); // extra cheese: 1 more portion at 0.60
		food(app, "Lettuce");
		food(app, "Mayonnaise");
		// 200 bread + 50 turkey + 2 x 40 cheese + 5 lettuce + 110 mayonnaise
		assertEquals("$6.09", app.text("MainBottom_Tab_Bar_Price"));
		assertEquals("445cal", app.text("MainBottom_Tab_Bar_Calories"));
		app.tap("buildViewOrderBtn");
		assertTrue(app.describe(), app.foreground() instanceof DrinksViewActivity && app.describe().contains("Make it a Meal"));
		app.tap("No Thanks");

		assertTrue(app.describe(), app.foreground() instanceof OrderViewActivity);
		OrderEntity order = SessionManager.getCurrentOrder();
		assertEquals(1, order.orderItems.size());
		OrderMenuItemEntity six = order.orderItems.get(0).orderMenuItems.get(0);
		assertEquals("{American Cheese=2, Italian Bread=1, Lettuce=2, Mayonnaise=2, Turkey=1}", foods(six));
		assertEquals(6.09, six.totalPrice, 0.001);
		assertEquals(445, six.totalCalories);
		String screen = app.describe();
		assertTrue(screen, screen.contains("\"6\" Turkey Breast\"") && screen.contains("\"$6.09\""));

		app.tap("order_main_add");
		app.tap("Subs");
		tapRow(app, R.id.lvMenuItem, R.id.btnMenu_Item__Size12, "Turkey Breast");
		assertEquals("12\" Turkey Breast", app.text("tvBuild_View_Title"));
		food(app, "9-Grain Wheat");
		food(app, "Pepper Jack");
		food(app, "Pepper Jack");
		food(app, "Spinach");
		food(app, "Spinach");
		food(app, "Sweet Onion Sauce");
		food(app, "Bacon");
		// 8.99 + extra cheese 2 x 0.60 + bacon 2 x 2 x 1.00 (a footlong's portions are doubled)
		assertEquals("$14.19", app.text("MainBottom_Tab_Bar_Price"));
		// 2 x (210 bread + 50 turkey + 2 x 50 cheese + 0 spinach + 40 sauce + 2 x 80 bacon)
		assertEquals("1120cal", app.text("MainBottom_Tab_Bar_Calories"));
		app.tap("buildViewOrderBtn");
		app.tap("No Thanks");

		assertTrue(app.describe(), app.foreground() instanceof OrderViewActivity);
		assertEquals(2, order.orderItems.size());
		OrderMenuItemEntity footlong = order.orderItems.get(1).orderMenuItems.get(0);
		assertEquals("12\"", footlong.menuItemVariant.menuVariant.displayName);
		assertEquals("{9-Grain Wheat=1, Bacon=2, Pepper Jack=2, Spinach=3, Sweet Onion Sauce=2, Turkey=1}", foods(footlong));
		assertEquals(14.19, footlong.totalPrice, 0.001);
		assertEquals(1120, footlong.totalCalories);
		screen = app.describe();
		assertTrue(screen, screen.contains("\"12\" Turkey Breast\"") && screen.contains("\"Subtotal\"") && screen.contains("\"$20.28\""));
	}

	/** The item's food items with their quantities, by name. */
	static String foods(OrderMenuItemEntity item) {
		java.util.TreeMap<String, Integer> byName = new java.util.TreeMap<>();
		for (OrderFoodItemEntity f : item.orderFoodItems) byName.put(f.foodItem.displayName, f.quantity);
		return byName.toString();
	}
}
