/*
 * Walks one Turkey Breast through three screens and checks the figures each shows: the nutrition
 * facts (also after the activity is recreated), the full-screen picture with its prices and
 * double-tap zoom, and the price and calorie breakdowns of the sub as built. The picture's 6"
 * button leads into the builder. Toppings are added there before the breakdown screens are opened
 * from its bottom tab bar.
 */
package com.bridabex.subway.buildmeal;

import static com.bridabex.subway.buildmeal.BuildSteps.food;
import static com.bridabex.subway.buildmeal.BuildSteps.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Matrix;
import android.view.MotionEvent;
import android.widget.ImageView;
import com.bridabex.subway.R;
import com.bridabex.subway.host.AppDriver;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 7, Nutrition, price/calorie breakdown, item picture: the nutrition screen shows a menu item's
 * nutrition facts; its picture opens full screen with its sizes (a double tap zooms it in) and a size
 * opens the builder; the price and calorie screens break down the item being built.
 */
@RunWith(RobolectricTestRunner.class)
public class ItemFiguresTest {
	@Test
	public void nutritionPictureAndPriceCalorieScreensShowTheItemsFigures() throws Exception {
		AppDriver app = BuildSteps.newOrder();
		app.tap("Subs");
		tapRow(app, R.id.lvMenuItem, R.id.btnMenu_Item_InfoButton, "Turkey Breast");
		assertTrue(app.foreground() instanceof NutritionalActivity);
		assertEquals("Turkey Breast", app.text("priceCalorieTitle"));
		String screen = app.describe();
		// Each fact is matched with its quotes, as app.describe() prints view texts. "280" must
		// then be a whole text, not part of "2800".
		for (String fact : new String[] {"\"Serving Size (g)\"", "\"217\"", "\"Calories\"", "\"280\"", "\"Total fat (g)\"", "\"3.5\""}) {
			assertTrue(fact + " in " + screen, screen.contains(fact));
		}
		// recreated, as on a configuration change, the screen still shows the item
		app.recreateTop();
		assertTrue(app.foreground() instanceof NutritionalActivity);
		assertEquals("Turkey Breast", app.text("priceCalorieTitle"));
		app.tap("Close");
		assertTrue(app.foreground() instanceof MenuItemTableActivity);

		tapRow(app, R.id.lvMenuItem, R.id.ivMenu_Item_SUBPicture, "Turkey Breast");
		ImageModalViewActivity modal = (ImageModalViewActivity) app.foreground();
		assertEquals("Turkey Breast", app.text("tvImage_Modal_Title"));
		assertEquals("$8.99", app.text("twelve_inch_price_label"));
		assertNotNull(modal.modalImageView.getDrawable());
		// The picture opens at a zoom of 2.
		assertEquals(2.0f, scale(modal.modalImageView), 0.01f);
		// Two down/up pairs 150 ms apart, each up 50 ms after its down and all at (100,100), make
		// a double tap. The loop declares both t and i as long.
		for (long t = android.os.SystemClock.uptimeMillis(), i = 0; i < 2; i++) {
			modal.modalImageView.dispatchTouchEvent(MotionEvent.obtain(t, t + 150 * i, MotionEvent.ACTION_DOWN, 100, 100, 0));
			modal.modalImageView.dispatchTouchEvent(MotionEvent.obtain(t, t + 150 * i + 50, MotionEvent.ACTION_UP, 100, 100, 0));
		}
		// Lets the zoom run to its end before the matrix is read; reading earlier would catch a
		// scale between 2 and 3.97.
		app.waitMs(1000);
		assertEquals(3.97f, scale(modal.modalImageView), 0.01f);
		app.tap("six_inch_button");
		assertEquals("6\" Turkey Breast", app.text("tvBuild_View_Title"));

		food(app, "Italian Bread");
		food(app, "American Cheese");
		food(app, "American Cheese");
		// the pictures the builder fetched from the server are kept in the app's image cache
		String[] cached = new java.io.File(app.foreground().getCacheDir(), "picasso-cache").list();
		// More than one file is needed, since the builder showed several pictures; null means the
		// cache folder was never made.
		assertTrue(java.util.Arrays.toString(cached), cached != null && cached.length > 1);
		app.tap("MainBottom_Tab_Bar_Price");
		assertTrue(app.foreground() instanceof PriceAndCalorieViewActivity);
		assertEquals("6\" Turkey Breast", app.text("priceCalorieTitle"));
		assertEquals("Price breakdown of your sub:", app.text("priceCalorieTitleBreakdown"));
		// The sum is the base price plus the two American Cheese portions: $5.49 + $0.60 = $6.09.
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

	/**
	 * Returns the horizontal scale of the view's image matrix, read from its nine values at index
	 * MSCALE_X.
	 */
	private static float scale(ImageView image) {
		float[] values = new float[9];
		image.getImageMatrix().getValues(values);
		return values[Matrix.MSCALE_X];
	}
}
