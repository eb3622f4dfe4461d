package com.bridabex.subway.buildmeal;

import static com.bridabex.subway.buildmeal.BuildSteps.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bridabex.subway.R;
import com.bridabex.subway.host.AppDriver;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 5, Menu grid and item list with its filters (MyOrderActivity, MenuItemTableActivity): the grid opens
 * the sandwich menu, whose list shows the items with calories and sizes and filters them (options, search
 * text, a calorie ceiling); the Salads menu lists the same subs at its own size after the Subs menu.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuListTest {
	@Test
	public void subsMenuListsItsItemsAndFiltersThem() throws Exception {
		AppDriver app = BuildSteps.newOrder();
		app.tap("Subs");
		assertTrue(app.foreground() instanceof MenuItemTableActivity);
		String all = "[Turkey Breast, Black Forest Ham, Roast Beef, Oven Roasted Chicken, Tuna, Veggie Delite]";
		assertEquals(all, rows(app, R.id.lvMenuItem).toString());
		String screen = app.describe();
		assertTrue(screen, screen.contains("\"280 calories\"") && screen.contains("\"$5.49\"") && screen.contains("\"$8.99\"")
				&& screen.contains("\"12\"\""));

		// option filters: each box narrows the list at once, Reset brings all back
		app.tap("Options");
		app.tap("Hot subs");
		assertEquals("[Oven Roasted Chicken]", rows(app, R.id.lvMenuItem).toString());
		app.tap("Hot subs");
		app.tap("Vegetarian");
		app.tap("6 grams of fat or less");
		assertEquals("[Veggie Delite]", rows(app, R.id.lvMenuItem).toString());
		app.tap("Reset");
		assertEquals(all, rows(app, R.id.lvMenuItem).toString());

		// search text (name or description), then a calorie ceiling
		app.tap("main_menu_find_button");
		app.type("et_main_menu_find", "ham");
		app.tap("Go");
		assertEquals("[Black Forest Ham]", rows(app, R.id.lvMenuItem).toString());
		app.tap("main_menu_find_button");
		app.type("et_main_menu_find", "");
		app.type("et_main_menu_calories", "300");
		app.tap("Go");
		assertEquals(Arrays.asList("Turkey Breast", "Black Forest Ham", "Veggie Delite"), rows(app, R.id.lvMenuItem));
		app.tap("Options");
		app.tap("Reset");
		assertEquals(all, rows(app, R.id.lvMenuItem).toString());

		app.back();
		app.tap("Salads");
		assertEquals("Salad", app.text("tvMenu_Item_Six_Inches"));
		assertEquals("$7.49", app.text("tvMenu_Item_Size6"));
		BuildSteps.tapRow(app, R.id.lvMenuItem, R.id.btnMenu_Item__Size6, "Turkey Breast");
		assertEquals("Turkey Breast Salad", app.text("tvBuild_View_Title"));
	}
}
