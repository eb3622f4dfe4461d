package com.bridabex.subway.buildmeal.catering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.ImageView;
import com.bridabex.subway.R;
import com.bridabex.subway.host.AppDriver;
import com.bridabex.subway.myorder.OrderSummaryLayout;
import com.bridabex.subway.myorder.OrderViewActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** My Order draws an ordered platter in its picture summary of the other items. */
@RunWith(RobolectricTestRunner.class)
public class PlatterSummaryTest {
	@Test
	public void myOrderDrawsThePlatterInItsPictureSummary() throws Exception {
		AppDriver app = CateringSteps.openPlatterList();
		// the Classic Sub Platter comes filled with its subs (2 + 2 + 1 of 5)
		CateringSteps.pick(app, "Classic Sub Platter", R.id.btnMenu_Item__Size6);
		assertTrue(app.describe(), app.foreground() instanceof StagingAreaActivity);
		assertEquals("Turkey Breast (x2), Black Forest Ham (x2), Oven Roasted Chicken", CateringSteps.staged(app));
		app.tap("Add to Order");
		assertTrue(app.describe(), app.foreground() instanceof OrderViewActivity);

		// a second platter: the first one moves to the other items, with its picture
		app.tap("order_main_add");
		app.tap("Catering");
		CateringSteps.pick(app, "Classic Sub Platter", R.id.btnMenu_Item__Size12);
		app.tap("Add to Order");
		String screen = app.describe();
		assertTrue(screen, app.foreground() instanceof OrderViewActivity);
		assertTrue(screen, screen.contains("\"Large Classic Sub Platter\""));
		assertTrue(screen, screen.contains("order_text_value_top TextView \"$31.99\""));
		assertTrue(screen, screen.contains("order_total_layout_subtotal TextView \"$80.98\""));

		OrderSummaryLayout picture = (OrderSummaryLayout) ((ViewGroup) app.find("order_other_orders_right_layout")).getChildAt(0);
		assertEquals(1, picture.getChildCount());
		ImageView platter = (ImageView) picture.getChildAt(0);
		assertEquals(R.drawable.my_order_subs_platter, shadowOf(platter.getDrawable()).getCreatedFromResId());
	}
}
