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
 * Job 5, the item builder and add to order (BuildViewActivity): a footlong goes through the builder
 * (bread, cheese, vegetables, sauce, an extra) and lands in the order priced by its size: the size's
 * price plus charged extras, a footlong's portions doubled, calories from the chosen portions.
 */
@RunWith(RobolectricTestRunner.class)
public class BuildSubTest {
	@Test
	public void footlongIsBuiltAndOrderedAtItsSizesPrice() throws Exception {
		AppDriver app = BuildSteps.newOrder();
		app.tap("Subs");
		tapRow(app, R.id.lvMenuItem, R.id.btnMenu_Item__Size12, "Turkey Breast");
		assertEquals("12\" Turkey Breast", app.text("tvBuild_View_Title"));
		food(app, "9-Grain Wheat");
		assertEquals("on 9-Grain Wheat", app.text("tvBuild_View_Type_Of_Bread"));
		food(app, "Pepper Jack");
		food(app, "Pepper Jack"); // extra cheese: 1 more portion at 0.60
		food(app, "Spinach");
		food(app, "Spinach");
		food(app, "Sweet Onion Sauce");
		food(app, "Bacon");
		// 8.99 + extra cheese 2 x 0.60 + bacon 2 x 2 x 1.00 (a footlong's portions are doubled)
		assertEquals("$14.19", app.text("MainBottom_Tab_Bar_Price"));
		// 2 x (210 bread + 50 turkey + 2 x 50 cheese + 0 spinach + 40 sauce + 2 x 80 bacon)
		assertEquals("1120cal", app.text("MainBottom_Tab_Bar_Calories"));
		app.tap("buildViewOrderBtn");
		assertTrue(app.describe(), app.foreground() instanceof DrinksViewActivity && app.describe().contains("Make it a Meal"));
		app.tap("No Thanks");

		assertTrue(app.describe(), app.foreground() instanceof OrderViewActivity);
		OrderEntity order = SessionManager.getCurrentOrder();
		assertEquals(1, order.orderItems.size());
		OrderMenuItemEntity footlong = order.orderItems.get(0).orderMenuItems.get(0);
		assertEquals("12\"", footlong.menuItemVariant.menuVariant.displayName);
		assertEquals("{9-Grain Wheat=1, Bacon=2, Pepper Jack=2, Spinach=3, Sweet Onion Sauce=2, Turkey=1}", foods(footlong));
		assertEquals(14.19, footlong.totalPrice, 0.001);
		assertEquals(1120, footlong.totalCalories);
		String screen = app.describe();
		assertTrue(screen, screen.contains("\"12\" Turkey Breast\"") && screen.contains("\"Subtotal\"") && screen.contains("\"$14.19\""));
	}

	/** The item's food items with their quantities, by name. */
	static String foods(OrderMenuItemEntity item) {
		java.util.TreeMap<String, Integer> byName = new java.util.TreeMap<>();
		for (OrderFoodItemEntity f : item.orderFoodItems) byName.put(f.foodItem.displayName, f.quantity);
		return byName.toString();
	}
}
