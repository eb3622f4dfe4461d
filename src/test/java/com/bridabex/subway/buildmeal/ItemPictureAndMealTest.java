package com.bridabex.subway.buildmeal;

import static com.bridabex.subway.buildmeal.BuildSteps.food;
import static com.bridabex.subway.buildmeal.BuildSteps.rows;
import static com.bridabex.subway.buildmeal.BuildSteps.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Matrix;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.ListView;
import com.bridabex.subway.R;
import com.bridabex.subway.entities.OrderFoodItemEntity;
import com.bridabex.subway.entities.OrderMenuItemEntity;
import com.bridabex.subway.host.AppDriver;
import com.bridabex.subway.myorder.OrderViewActivity;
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
 * The rest of the menu list's option filters; an item's picture (zoomable, with its sizes) opening
 * the builder; the builder's layer images, toasting and quantity marks; a meal of a side and a drink;
 * and the Salads menu's own size after the Subs menu was open.
 */
@RunWith(RobolectricTestRunner.class)
public class ItemPictureAndMealTest {
	@Test
	public void pictureToBuilderLayersAndQuantitiesThenAMealAndASalad() throws Exception {
		AppDriver app = BuildSteps.newOrder();
		app.tap("Subs");
		app.tap("Options");
		String[][] filters = {{"Cold subs", "[Turkey Breast, Black Forest Ham, Roast Beef, Tuna, Veggie Delite]"},
				{"Fresh Fit", "[Turkey Breast, Black Forest Ham, Roast Beef, Oven Roasted Chicken, Veggie Delite]"},
				{"$5 footlongs", "[Black Forest Ham]"}, {"Featured", "[Turkey Breast]"}};
		for (String[] filter : filters) {
			app.tap(filter[0]);
			assertEquals(filter[0], filter[1], rows(app, R.id.lvMenuItem).toString());
			app.tap(filter[0]);
		}
		app.tap("Done");
		assertEquals(6, rows(app, R.id.lvMenuItem).size());

		// the item's picture opens full screen with its sizes; a double tap zooms it in
		tapRow(app, R.id.lvMenuItem, R.id.ivMenu_Item_SUBPicture, "Turkey Breast");
		ImageModalViewActivity modal = (ImageModalViewActivity) app.foreground();
		assertEquals("Turkey Breast", app.text("tvImage_Modal_Title"));
		assertEquals("$8.99", app.text("twelve_inch_price_label"));
		assertNotNull(modal.modalImageView.getDrawable());
		assertEquals(2.0f, scale(modal.modalImageView), 0.01f);
		for (long t = android.os.SystemClock.uptimeMillis(), i = 0; i < 2; i++) {
			modal.modalImageView.dispatchTouchEvent(MotionEvent.obtain(t, t + 150 * i, MotionEvent.ACTION_DOWN, 100, 100, 0));
			modal.modalImageView.dispatchTouchEvent(MotionEvent.obtain(t, t + 150 * i + 50, MotionEvent.ACTION_UP, 100, 100, 0));
		}
		app.waitMs(1000);
		assertEquals(3.97f, scale(modal.modalImageView), 0.01f);
		app.tap("twelve_inch_button");
		assertEquals("12\" Turkey Breast", app.text("tvBuild_View_Title"));

		// each chosen food is drawn as a layer of the sub, and marked with its quantity in the list
		BuildViewActivity build = (BuildViewActivity) app.foreground();
		food(app, "Italian Bread");
		food(app, "American Cheese");
		food(app, "Lettuce");
		assertEquals("Italian Bread", build.breadLayer.layer.orderFoodItem.foodItem.displayName);
		assertNotNull(build.breadLayer.layer.bitmap);
		assertEquals("[American Cheese, Lettuce, Turkey]", layers(build));
		// toasting slides the toasted bread in over the sub, not as a layer of it
		food(app, "Toasted");
		assertEquals(1, chosen(build, "Toasted"));
		assertEquals(android.view.View.VISIBLE, build.toastedBreadLayer.getVisibility());
		assertTrue(build.toastedShown);
		assertEquals("toasted_layer.png", build.toastedBreadLayer.layerNames[0]);
		assertEquals("[American Cheese, Lettuce, Turkey]", layers(build));
		assertNotNull(quantityMark(app, "Lettuce"));
		assertNull(quantityMark(app, "Tomatoes"));
		List<Integer> lettuce = new ArrayList<>();
		for (int i = 0; i < 3; i++) {
			lettuce.add(chosen(build, "Lettuce"));
			food(app, "Lettuce");
		}
		assertEquals(Arrays.asList(2, 3, 1), lettuce);
		assertEquals(0, chosen(build, "Lettuce"));
		assertEquals("[American Cheese, Turkey]", layers(build));
		assertNull(quantityMark(app, "Lettuce"));
		assertEquals("$8.99", app.text("MainBottom_Tab_Bar_Price"));

		// a meal: a side and a drink with the sub, priced as the meal prices them
		app.tap("buildViewOrderBtn");
		assertTrue(app.describe(), app.describe().contains("Make it a Meal"));
		tapRow(app, R.id.lstColumnOne, R.id.col1RowImage, "Classic Potato Chips");
		tapRow(app, R.id.lstColumnTwo, R.id.col1RowImage, "Fountain Drink");
		app.tap("DrinkFountainPanelImage");
		assertEquals("$11.47", app.text("genericTwoColumnPriceButton"));
		app.tap("generic_two_columns_order");
		assertTrue(app.describe(), app.foreground() instanceof OrderViewActivity);
		OrderMenuItemEntity sub = SessionManager.getCurrentOrder().orderItems.get(0).orderMenuItems.get(0);
		List<String> meal = new ArrayList<>();
		for (OrderMenuItemEntity side : sub.orderCombo.comboOrderMenuItems) meal.add(side.menuItem.displayName);
		assertEquals(Arrays.asList("Classic Potato Chips", "Fountain Drink"), meal);
		assertEquals(11.47, SessionManager.getCurrentOrder().orderItems.get(0).totalPrice, 0.001);

		// the Salads menu lists the same subs with its own size, though the Subs menu was open first
		app.tap("order_main_add");
		app.tap("Salads");
		assertEquals("Salad", app.text("tvMenu_Item_Six_Inches"));
		assertEquals("$7.49", app.text("tvMenu_Item_Size6"));
		tapRow(app, R.id.lvMenuItem, R.id.btnMenu_Item__Size6, "Turkey Breast");
		assertEquals("Turkey Breast Salad", app.text("tvBuild_View_Title"));
		app.tap("buildViewOrderBtn");
		app.tap("No Thanks");
		assertEquals(2, SessionManager.getCurrentOrder().orderItems.size());
		assertEquals("Salad", SessionManager.getCurrentOrder().orderItems.get(1).orderMenuItems.get(0).menuItemVariant.menuVariant.displayName);
	}

	private static float scale(ImageView image) {
		float[] values = new float[9];
		image.getImageMatrix().getValues(values);
		return values[Matrix.MSCALE_X];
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
