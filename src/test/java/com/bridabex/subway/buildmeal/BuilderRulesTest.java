package com.bridabex.subway.buildmeal;

import static com.bridabex.subway.buildmeal.BuildSteps.food;
import static com.bridabex.subway.buildmeal.BuildSteps.rows;
import static com.bridabex.subway.buildmeal.BuildSteps.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.ImageView;
import android.widget.ListView;
import com.bridabex.subway.R;
import com.bridabex.subway.entities.OrderFoodItemEntity;
import com.bridabex.subway.host.AppDriver;
import com.bridabex.subway.myorder.MyOrderActivity;
import com.bridabex.subway.ordering.CachedLayer;
import com.bridabex.subway.ordering.SessionManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 7, no-bread, with the item builder's rules (Job 5, BuildViewActivity): without a bread the builder
 * offers only breads and can't order (the Order button and the other groups' buttons stay off); each
 * chosen food is drawn as a layer of the sub and marked with its quantity in the list, each tap stepping
 * its quantity; toasting slides toasted bread in over the sub; leaving asks to discard the sub.
 */
@RunWith(RobolectricTestRunner.class)
public class BuilderRulesTest {
	@Test
	public void breadComesFirstFoodsAreLayersWithQuantitiesAndLeavingDiscardsTheSub() throws Exception {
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

		// a bread opens every group and the order; it is drawn on its own layer
		BuildViewActivity build = (BuildViewActivity) app.foreground();
		food(app, "Flatbread");
		assertTrue(rows(app, R.id.lvBuild_ViewFoodList).containsAll(Arrays.asList("Flatbread", "Provolone", "Tomatoes", "Ranch")));
		assertTrue(app.find("buildViewOrderBtn").isEnabled());
		assertTrue(app.find("Cheese").isEnabled());
		assertEquals("Flatbread", build.breadLayer.layer.orderFoodItem.foodItem.displayName);
		assertNotNull(build.breadLayer.layer.bitmap);
		food(app, "Flatbread"); // the chosen bread stays chosen
		assertEquals("on Flatbread", app.text("tvBuild_View_Type_Of_Bread"));

		// each chosen food is drawn as a layer of the sub, and marked with its quantity in the list
		food(app, "American Cheese");
		food(app, "Lettuce");
		assertEquals("[American Cheese, Lettuce, Turkey]", layers(build));
		assertNotNull(quantityMark(app, "Lettuce"));
		assertNull(quantityMark(app, "Tomatoes"));
		// toasting slides the toasted bread in over the sub, not as a layer of it
		food(app, "Toasted");
		assertEquals(1, chosen(build, "Toasted"));
		assertEquals(android.view.View.VISIBLE, build.toastedBreadLayer.getVisibility());
		assertTrue(build.toastedShown);
		assertEquals("toasted_layer.png", build.toastedBreadLayer.layerNames[0]);
		assertEquals("[American Cheese, Lettuce, Turkey]", layers(build));
		// each tap steps the quantity (normal, extra, light), then takes the food off
		List<Integer> lettuce = new ArrayList<>();
		for (int i = 0; i < 3; i++) {
			lettuce.add(chosen(build, "Lettuce"));
			food(app, "Lettuce");
		}
		assertEquals(Arrays.asList(2, 3, 1), lettuce);
		assertEquals(0, chosen(build, "Lettuce"));
		assertEquals("[American Cheese, Turkey]", layers(build));
		assertNull(quantityMark(app, "Lettuce"));

		// back asks first; discarding leaves the menu without adding anything
		app.back();
		assertTrue(app.describe(), app.describe().contains("Discard Sub?"));
		app.tap("Discard");
		assertTrue(app.describe(), app.foreground() instanceof MyOrderActivity);
		assertEquals(0, SessionManager.getCurrentOrder().orderItems.size());
	}

	/** The foods drawn on the sub's base layer, by name. */
	private static String layers(BuildViewActivity build) {
		TreeSet<String> names = new TreeSet<>();
		for (CachedLayer layer : build.baseLayer.layerBitmaps.values()) {
			assertNotNull(layer.bitmap);
			names.add(layer.orderFoodItem.foodItem.displayName);
		}
		return names.toString();
	}

	private static int chosen(BuildViewActivity build, String name) {
		for (OrderFoodItemEntity f : build.displayedItems) if (f.foodItem.displayName.equals(name)) return f.quantity;
		throw new AssertionError("no food " + name);
	}

	/** The quantity mark on the food's row of the builder's list (scrolled into sight). */
	private static Object quantityMark(AppDriver app, String name) {
		ListView list = (ListView) app.find("lvBuild_ViewFoodList");
		int pos = rows(app, R.id.lvBuild_ViewFoodList).indexOf(name);
		list.setSelection(pos);
		app.settle();
		Object mark = ((ImageView) list.getChildAt(pos - list.getFirstVisiblePosition()).findViewById(R.id.ivBuild_View_qtyImage)).getDrawable();
		return mark instanceof android.graphics.drawable.BitmapDrawable ? ((android.graphics.drawable.BitmapDrawable) mark).getBitmap() : mark;
	}
}
