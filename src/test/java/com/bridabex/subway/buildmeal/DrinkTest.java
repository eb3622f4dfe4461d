/*
 * Drives one order through the two-column drinks screen under Robolectric: a cancelled press adds
 * nothing, a fountain drink is added by picking a flavor, bottled water by a tap, and Order files
 * both as one order item. A second item then builds a footlong, makes it a meal with chips and a
 * fountain drink, and checks the combo's contents and price.
 */
package com.bridabex.subway.buildmeal;

import static com.bridabex.subway.buildmeal.BuildSteps.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import com.bridabex.subway.R;
import com.bridabex.subway.entities.FoodItemEntity;
import com.bridabex.subway.entities.OrderItemEntity;
import com.bridabex.subway.entities.OrderMenuItemEntity;
import com.bridabex.subway.host.AppDriver;
import com.bridabex.subway.myorder.OrderViewActivity;
import com.bridabex.subway.ordering.SessionManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 6, Drinks, sides and making an item a meal (DrinksViewActivity): drinks are added from the drinks
 * screen (a fountain drink by its flavor, a bottled one by a tap) and Order puts them in the order; a
 * sub made a meal takes a side and a drink with it, priced as the meal prices them.
 */
@RunWith(RobolectricTestRunner.class)
public class DrinkTest {
	@Test
	public void drinksAndSidesAddedAloneAndAsASubsMeal() throws Exception {
		AppDriver app = BuildSteps.newOrder();
		app.tap("Drinks");
		// Nothing is chosen yet, so the running total starts at $0.00.
		assertEquals("$0.00", app.text("genericTwoColumnPriceButton"));
		assertEquals("1.5 oz bag", app.text("col1Label2"));

		ListView drinkList = (ListView) app.foreground().findViewById(R.id.lstColumnTwo);
		// getChildAt only holds rows in sight, so the row is scrolled to first and its child index
		// is its position minus the first visible one.
		int water = BuildSteps.rows(app, R.id.lstColumnTwo).indexOf("Bottled Water");
		drinkList.setSelection(water);
		app.settle();
		View waterImage = drinkList.getChildAt(water - drinkList.getFirstVisiblePosition()).findViewById(R.id.col1RowImage);
		// A press that is cancelled, as when a finger slides off, must not add the water: the
		// total stays $0.00.
		waterImage.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		waterImage.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 5, 5, 0));
		app.settle();
		assertEquals("$0.00", app.text("genericTwoColumnPriceButton"));

		// Tapping the fountain drink opens a flavor panel ("Tap to Add") instead of adding it;
		// tapping the panel's image adds the first flavor, Cola, at $1.99.
		tapRow(app, R.id.lstColumnTwo, R.id.col1RowImage, "Fountain Drink");
		assertTrue(app.describe(), app.describe().contains("Tap to Add"));
		GridView flavors = (GridView) app.find("gvDrinksFountainPanel");
		assertEquals("Cola", ((FoodItemEntity) flavors.getAdapter().getItem(0)).displayName);
		app.tap("DrinkFountainPanelImage");
		assertEquals("$1.99", app.text("genericTwoColumnPriceButton"));
		tapRow(app, R.id.lstColumnTwo, R.id.col1RowImage, "Bottled Water");
		// $3.88 = $1.99 for the fountain drink + $1.89 for the water.
		assertEquals("$3.88", app.text("genericTwoColumnPriceButton"));
		app.tap("generic_two_columns_order");

		assertTrue(app.describe(), app.foreground() instanceof OrderViewActivity);
		// Both drinks land in a single order item as two menu items; the meal added below becomes
		// item 1.
		OrderItemEntity drinks = SessionManager.getCurrentOrder().orderItems.get(0);
		assertEquals(2, drinks.orderMenuItems.size());
		assertEquals(3.88, drinks.totalPrice, 0.001);
		String screen = app.describe();
		assertTrue(screen, screen.contains("\"Fountain Drink - Cola\"") && screen.contains("\"Bottled Water\"") && screen.contains("\"$3.88\""));

		app.tap("order_main_add");
		app.tap("Subs");
		tapRow(app, R.id.lvMenuItem, R.id.btnMenu_Item__Size12, "Turkey Breast");
		BuildSteps.food(app, "Italian Bread");
		app.tap("buildViewOrderBtn");
		// Ordering the sub shows the two-column screen with "Make it a Meal", where the side and
		// drink attach to the sub.
		assertTrue(app.describe(), app.describe().contains("Make it a Meal"));
		tapRow(app, R.id.lstColumnOne, R.id.col1RowImage, "Classic Potato Chips");
		tapRow(app, R.id.lstColumnTwo, R.id.col1RowImage, "Fountain Drink");
		app.tap("DrinkFountainPanelImage");
		// The meal's total for the footlong with chips and a drink, checked again below as the
		// order item's price.
		assertEquals("$11.47", app.text("genericTwoColumnPriceButton"));
		app.tap("generic_two_columns_order");
		assertTrue(app.describe(), app.foreground() instanceof OrderViewActivity);
		OrderItemEntity meal = SessionManager.getCurrentOrder().orderItems.get(1);
		List<String> sides = new ArrayList<>();
		// The side and drink hang off the sub's orderCombo, in the order they were chosen.
		for (OrderMenuItemEntity side : meal.orderMenuItems.get(0).orderCombo.comboOrderMenuItems) sides.add(side.menuItem.displayName);
		assertEquals(Arrays.asList("Classic Potato Chips", "Fountain Drink"), sides);
		assertEquals(11.47, meal.totalPrice, 0.001);
	}
}
