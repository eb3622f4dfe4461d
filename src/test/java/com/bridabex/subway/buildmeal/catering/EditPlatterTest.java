package com.bridabex.subway.buildmeal.catering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import com.bridabex.subway.R;
import com.bridabex.subway.SubwayApplication;
import com.bridabex.subway.buildmeal.MenuItemTableActivity;
import com.bridabex.subway.dao.OrderMenuItemDao;
import com.bridabex.subway.entities.OrderMenuItemEntity;
import com.bridabex.subway.host.AppDriver;
import com.bridabex.subway.myorder.OrderSummaryLayout;
import com.bridabex.subway.myorder.OrderViewActivity;
import com.bridabex.subway.ordering.SessionManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 8, Catering platter, edit and summary: an ordered platter opened again from My Order, a discarded
 * edit leaves it as it was, a finished one is saved; with a second platter in the order, My Order draws
 * the first in its picture summary of the other items.
 */
@RunWith(RobolectricTestRunner.class)
public class EditPlatterTest {
	@Test
	public void platterInTheOrderIsEditedAgain() throws Exception {
		AppDriver app = CateringSteps.openPlatterList();
		CateringSteps.pick(app, "Classic Sub Platter", R.id.btnMenu_Item__Size6);
		app.tap("Add to Order");
		assertTrue(app.describe(), app.foreground() instanceof OrderViewActivity);
		OrderMenuItemEntity platter = SessionManager.getCurrentOrder().orderItems.get(0).orderMenuItems.get(0);

		// an edit left through Back and "Discard" changes nothing
		app.tap("order_actions_row_edit");
		assertTrue(app.describe(), app.foreground() instanceof StagingAreaActivity);
		CateringSteps.stagedRow(app, "Turkey").findViewById(R.id.right).performClick();
		app.settle();
		assertEquals("Turkey Breast, Black Forest Ham (x2), Oven Roasted Chicken", CateringSteps.staged(app));
		app.back();
		app.tap("Discard");
		assertTrue(app.describe(), app.foreground() instanceof OrderViewActivity);
		assertEquals(2, platter.childOrderMenuItems.get(0).quantity);

		// one turkey sub fewer: four of five can't be ordered; a veggie sub fills it again
		app.tap("order_actions_row_edit");
		assertEquals("Turkey Breast (x2), Black Forest Ham (x2), Oven Roasted Chicken", CateringSteps.staged(app));
		CateringSteps.stagedRow(app, "Turkey").findViewById(R.id.right).performClick();
		app.settle();
		assertFalse(app.find("order_bar_button").isEnabled());
		app.tap("Add Item");
		CateringSteps.addSub(app, "Veggie Delite");
		// (staged rows go by menu position; a sub picked from the table has none and comes first)
		assertEquals("Veggie Delite, Turkey Breast, Black Forest Ham (x2), Oven Roasted Chicken", CateringSteps.staged(app));
		app.tap("Add to Order");

		String screen = app.describe();
		assertTrue(screen, app.foreground() instanceof OrderViewActivity);
		assertTrue(screen, screen.contains("\"Small Classic Sub Platter\""));
		assertTrue(screen, screen.contains("order_total_layout_subtotal TextView \"$31.99\""));
		assertEquals(1, SessionManager.getCurrentOrder().orderItems.size());
		StringBuilder saved = new StringBuilder();
		for (OrderMenuItemEntity sub : new OrderMenuItemDao().get(platter.Z_PK, true).childOrderMenuItems) {
			saved.append(sub.menuItem.displayName).append(" x").append(sub.quantity).append("; ");
		}
		assertEquals("Turkey Breast x1; Black Forest Ham x2; Oven Roasted Chicken x1; Veggie Delite x1; ", saved.toString());

		// a second platter: the first one moves to the other items, drawn as a platter in their picture summary
		app.tap("order_main_add");
		app.tap("Catering");
		CateringSteps.pick(app, "Classic Sub Platter", R.id.btnMenu_Item__Size12);
		app.tap("Add to Order");
		screen = app.describe();
		assertTrue(screen, screen.contains("\"Large Classic Sub Platter\"") && screen.contains("order_total_layout_subtotal TextView \"$80.98\""));
		OrderSummaryLayout picture = (OrderSummaryLayout) ((ViewGroup) app.find("order_other_orders_right_layout")).getChildAt(0);
		assertEquals(1, picture.getChildCount());
		assertEquals(R.drawable.my_order_subs_platter, shadowOf(((ImageView) picture.getChildAt(0)).getDrawable()).getCreatedFromResId());

		// every sub deleted from the platter, then the sub picked in their place discarded: the staging screen closes and saves go on
		app.tap("order_actions_row_edit");
		for (int i = 0; i < 20 && app.foreground() instanceof StagingAreaActivity; i++) {
			((ListView) app.find("catering_staging_area_list")).getChildAt(0).findViewById(R.id.staging_area_delete_button).performClick();
			app.settle();
		}
		assertTrue(app.describe(), app.foreground() instanceof MenuItemTableActivity);
		CateringSteps.pick(app, "Turkey Breast", R.id.btnMenu_Item__Size6);
		app.back();
		app.tap("Discard");
		assertFalse(app.describe(), app.foreground() instanceof StagingAreaActivity);
		assertFalse("transaction left open", SubwayApplication.getDataManager().getDatabase().inTransaction());
	}
}
