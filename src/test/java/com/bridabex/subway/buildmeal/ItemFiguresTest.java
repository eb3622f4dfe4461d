package com.bridabex.subway.buildmeal;

import static com.bridabex.subway.buildmeal.BuildSteps.food;
import static com.bridabex.subway.buildmeal.BuildSteps.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bridabex.subway.R;
import com.bridabex.subway.host.AppDriver;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The nutrition screen shows a menu item's nutrition facts; the price and calorie screens break down the item being built. */
@RunWith(RobolectricTestRunner.class)
public class ItemFiguresTest {
	@Test
	public void nutritionAndPriceCalorieScreensShowTheItemsFigures() throws Exception {
		AppDriver app = BuildSteps.newOrder();
		app.tap("Subs");
		tapRow(app, R.id.lvMenuItem, R.id.btnMenu_Item_InfoButton, "Turkey Breast");
		assertTrue(app.foreground() instanceof NutritionalActivity);
		assertEquals("Turkey Breast", app.text("priceCalorieTitle"));
		String screen = app.describe();
		for (String fact : new String[] {"\"Serving Size (g)\"", "\"217\"", "\"Calories\"", "\"280\"", "\"Total fat (g)\"", "\"3.5\""}) {
			assertTrue(fact + " in " + screen, screen.contains(fact));
		}
		app.tap("Close");
		assertTrue(app.foreground() instanceof MenuItemTableActivity);

		tapRow(app, R.id.lvMenuItem, R.id.btnMenu_Item__Size6, "Turkey Breast");
		food(app, "Italian Bread");
		food(app, "American Cheese");
		food(app, "American Cheese");
		app.tap("MainBottom_Tab_Bar_Price");
		assertTrue(app.foreground() instanceof PriceAndCalorieViewActivity);
		assertEquals("6\" Turkey Breast", app.text("priceCalorieTitle"));
		assertEquals("Price breakdown of your sub:", app.text("priceCalorieTitleBreakdown"));
		assertEquals("$6.09", app.text("priceCalorieSumBreakdown"));
		screen = app.describe();
		assertTrue(screen, screen.contains("\"$5.49\"") && screen.contains("\"American Cheese (••)\"") && screen.contains("\"$0.60\""));
		app.tap("Close");

		app.tap("MainBottom_Tab_Bar_Calories");
		assertEquals("Calorie count of your sub:", app.text("priceCalorieTitleBreakdown"));
		assertEquals("330", app.text("priceCalorieSumBreakdown"));
		screen = app.describe();
		assertTrue(screen, screen.contains("\"Italian Bread\"") && screen.contains("\"200\"") && screen.contains("\"American Cheese (••)\""));
		app.tap("Close");
		assertTrue(app.foreground() instanceof BuildViewActivity);
	}
}
