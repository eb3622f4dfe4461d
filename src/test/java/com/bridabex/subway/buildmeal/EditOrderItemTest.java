/*
 * Drives the app through a Robolectric run to build a 6" Turkey Breast sub, order it, reopen it
 * from the order screen and change its bread and toppings. The test then checks the change in
 * three places: on screen, in the in-memory order from SessionManager, and in the rows
 * OrderItemDAO reads back.
 */
package com.bridabex.subway.buildmeal;

import static com.bridabex.subway.buildmeal.BuildSteps.food;
import static com.bridabex.subway.buildmeal.BuildSteps.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.bridabex.subway.R;
import com.bridabex.subway.dao.OrderItemDAO;
import com.bridabex.subway.entities.OrderEntity;
import com.bridabex.subway.entities.OrderItemEntity;
import com.bridabex.subway.host.AppDriver;
import com.bridabex.subway.myorder.OrderViewActivity;
import com.bridabex.subway.ordering.SessionManager;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 7, editing an order item: an item of the order reopens in the builder as it was; its change replaces
 * it in the order and in storage.
 */
@RunWith(RobolectricTestRunner.class)
public class EditOrderItemTest {
	@Test
	public void orderItemReopensInTheBuilderAndKeepsItsChange() throws Exception {
		// BuildSteps.newOrder gives a fresh order, so the sub built below is orderItems index 0.
		AppDriver app = BuildSteps.newOrder();
		app.tap("Subs");
		tapRow(app, R.id.lvMenuItem, R.id.btnMenu_Item__Size6, "Turkey Breast");
		food(app, "Italian Bread");
		food(app, "Lettuce");
		app.tap("buildViewOrderBtn");
		// Declines the dialog that follows ordering, so the order screen comes to the front.
		app.tap("No Thanks");
		OrderEntity order = SessionManager.getCurrentOrder();
		OrderItemEntity item = order.orderItems.get(0);

		app.tap("order_main_edit");
		app.tap("order_actions_row_edit");
		assertTrue(app.describe(), app.foreground() instanceof BuildViewActivity);
		assertEquals("6\" Turkey Breast", app.text("tvBuild_View_Title"));
		assertEquals("on Italian Bread", app.text("tvBuild_View_Type_Of_Bread"));
		// The builder must restore the saved calories; after the bread swap and Tomatoes they rise
		// by 15, from 255 to 270.
		assertEquals("255cal", app.text("MainBottom_Tab_Bar_Calories"));
		food(app, "9-Grain Wheat");
		food(app, "Tomatoes");
		assertEquals("on 9-Grain Wheat", app.text("tvBuild_View_Type_Of_Bread"));
		assertEquals("270cal", app.text("MainBottom_Tab_Bar_Calories"));
		app.tap("buildViewOrderBtn");
		app.tap("No Thanks");

		assertTrue(app.describe(), app.foreground() instanceof OrderViewActivity);
		assertEquals(1, order.orderItems.size());
		assertSame(item, order.orderItems.get(0));
		assertEquals("{9-Grain Wheat=1, Lettuce=2, Tomatoes=2, Turkey=1}", BuildSubTest.foods(item.orderMenuItems.get(0)));
		assertEquals(270, item.totalCalories);
		assertTrue(app.describe(), app.describe().contains("\"9-Grain Wheat, Turkey, Lettuce, Tomatoes\""));
		// A new DAO reads from storage, so a pass here means the edit was saved and is not just
		// changed in memory.
		List<OrderItemEntity> stored = new OrderItemDAO().findByOrder(order);
		assertEquals(1, stored.size());
		assertEquals("{9-Grain Wheat=1, Lettuce=2, Tomatoes=2, Turkey=1}", BuildSubTest.foods(stored.get(0).orderMenuItems.get(0)));

		// going on with the order (Add) keeps the edited item
		app.tap("order_main_add");
		// Add must not write the edited item a second time: its stored item still holds exactly
		// one menu item.
		assertEquals(1, new OrderItemDAO().findByOrder(order).get(0).orderMenuItems.size());
	}
}
