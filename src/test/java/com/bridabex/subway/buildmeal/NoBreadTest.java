package com.bridabex.subway.buildmeal;

import static com.bridabex.subway.buildmeal.BuildSteps.food;
import static com.bridabex.subway.buildmeal.BuildSteps.rows;
import static com.bridabex.subway.buildmeal.BuildSteps.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bridabex.subway.R;
import com.bridabex.subway.host.AppDriver;
import com.bridabex.subway.myorder.MyOrderActivity;
import com.bridabex.subway.ordering.SessionManager;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Without a bread the builder offers only breads and can't order: the Order button and the other
 * groups' buttons stay off until a bread is chosen; leaving then asks to discard the sub.
 */
@RunWith(RobolectricTestRunner.class)
public class NoBreadTest {
	@Test
	public void breadComesFirstAndLeavingWithoutItDiscardsTheSub() throws Exception {
		AppDriver app = BuildSteps.newOrder();
		app.tap("Subs");
		tapRow(app, R.id.lvMenuItem, R.id.btnMenu_Item__Size6, "Turkey Breast");
		assertEquals(Arrays.asList("Italian Bread", "9-Grain Wheat", "Italian Herbs & Cheese", "Flatbread"), rows(app, R.id.lvBuild_ViewFoodList));
		assertFalse(app.find("buildViewOrderBtn").isEnabled());
		assertFalse(app.find("Cheese").isEnabled());
		assertFalse(app.find("Meal").isEnabled());
		assertEquals("", app.text("tvBuild_View_Type_Of_Bread"));
		app.tap("buildViewOrderBtn");
		assertTrue(app.foreground() instanceof BuildViewActivity);

		// a bread opens every group and the order
		food(app, "Flatbread");
		assertTrue(rows(app, R.id.lvBuild_ViewFoodList).containsAll(Arrays.asList("Flatbread", "Provolone", "Tomatoes", "Ranch")));
		assertTrue(app.find("buildViewOrderBtn").isEnabled());
		assertTrue(app.find("Cheese").isEnabled());
		assertEquals("Flatbread", ((BuildViewActivity) app.foreground()).breadLayer.layer.orderFoodItem.foodItem.displayName);
		food(app, "Flatbread"); // the chosen bread stays chosen
		assertEquals("on Flatbread", app.text("tvBuild_View_Type_Of_Bread"));

		// back asks first; discarding leaves the menu without adding anything
		app.back();
		assertTrue(app.describe(), app.describe().contains("Discard Sub?"));
		app.tap("Discard");
		assertTrue(app.describe(), app.foreground() instanceof MyOrderActivity);
		assertEquals(0, SessionManager.getCurrentOrder().orderItems.size());
	}
}
