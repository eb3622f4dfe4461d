package com.bridabex.subway.buildmeal.catering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bridabex.subway.R;
import com.bridabex.subway.buildmeal.MenuItemTableActivity;
import com.bridabex.subway.dao.OrderMenuItemDao;
import com.bridabex.subway.entities.OrderItemEntity;
import com.bridabex.subway.entities.OrderMenuItemEntity;
import com.bridabex.subway.host.AppDriver;
import com.bridabex.subway.myorder.OrderViewActivity;
import com.bridabex.subway.ordering.SessionManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 8, Catering platter (PlatterActivity, StagingAreaActivity): a platter filled sub by sub in "Build
 * Your Own Platter", refused while incomplete, then added to the order at its price.
 */
@RunWith(RobolectricTestRunner.class)
public class BuildPlatterTest {
	@Test
	public void platterFilledItemByItemGoesIntoTheOrderAtItsPrice() throws Exception {
		AppDriver app = CateringSteps.openPlatterList();
		assertTrue(app.describe(), app.foreground() instanceof PlatterActivity);
		assertTrue(app.describe().contains("$29.99"));

		// Small (5 subs) "Build Your Own Platter": the staging screen opens with the item table over it
		CateringSteps.pick(app, "Build Your Own Platter", R.id.btnMenu_Item__Size6);
		assertTrue(app.describe(), app.foreground() instanceof MenuItemTableActivity);
		CateringSteps.addSub(app, "Turkey Breast");
		assertTrue(app.describe(), app.foreground() instanceof StagingAreaActivity);
		assertEquals("Turkey Breast", CateringSteps.staged(app));
		assertEquals(1, CateringSteps.dotsDone(app));

		// one sub of five: the platter can't be ordered yet
		assertFalse(app.find("order_bar_button").isEnabled());
		app.tap("Add to Order");
		assertTrue(app.foreground() instanceof StagingAreaActivity);
		assertEquals(0, SessionManager.getCurrentOrder().orderItems.size());

		app.tap("Add Item");
		CateringSteps.addSub(app, "Black Forest Ham");
		assertTrue(app.describe(), app.foreground() instanceof StagingAreaActivity);
		assertEquals("Turkey Breast, Black Forest Ham", CateringSteps.staged(app));
		assertEquals(2, CateringSteps.dotsDone(app));

		// more of a sub, up to the platter's five and no further
		for (int i = 0; i < 4; i++) {
			CateringSteps.stagedRow(app, "Turkey").findViewById(R.id.left).performClick();
			app.settle();
		}
		assertEquals("Turkey Breast (x4), Black Forest Ham", CateringSteps.staged(app));
		assertEquals(5, CateringSteps.dotsDone(app));
		assertTrue(app.find("order_bar_button").isEnabled());

		app.tap("Add to Order");
		assertTrue(app.describe(), app.foreground() instanceof OrderViewActivity);
		String screen = app.describe();
		assertTrue(screen, screen.contains("\"Small Build Your Own Platter\""));
		assertTrue(screen, screen.contains("order_total_layout_subtotal TextView \"$29.99\""));
		assertTrue(screen, screen.contains("order_total_layout_total TextView \"$32.31\""));

		assertEquals(1, SessionManager.getCurrentOrder().orderItems.size());
		OrderItemEntity item = SessionManager.getCurrentOrder().orderItems.get(0);
		OrderMenuItemEntity platter = new OrderMenuItemDao().get(item.orderMenuItems.get(0).Z_PK, true);
		assertEquals("Build Your Own Platter", platter.menuItem.displayName);
		assertEquals(2, platter.childOrderMenuItems.size());
		int subs = 0;
		for (OrderMenuItemEntity sub : platter.childOrderMenuItems) subs += sub.quantity;
		assertEquals(5, subs);
	}
}
