package com.bridabex.subway.buildmeal;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import com.bridabex.subway.R;
import com.bridabex.subway.entities.MenuItemEntity;
import com.bridabex.subway.entities.OrderFoodItemEntity;
import com.bridabex.subway.host.AppDriver;
import com.bridabex.subway.host.TestApp;
import com.bridabex.subway.myorder.MyOrderActivity;
import java.util.ArrayList;
import java.util.List;

/** Steps shared by the menu and builder tests: a user's taps on screens whose rows carry no text. */
public final class BuildSteps {
	private BuildSteps() {
	}

	/** The app from its start with the bundled store, on tab 0 "New Order" showing the menu grid. */
	static AppDriver newOrder() throws Exception {
		AppDriver app = TestApp.start();
		TestApp.untilTabBar(app);
		app.tab(0);
		for (int i = 0; i < 40 && app.dialog() != null; i++) app.waitMs(250);
		assertTrue(app.describe(), app.foreground() instanceof MyOrderActivity);
		return app;
	}

	/** Taps a row's view in a list, the row found by its item's text (scrolled into sight first, as a finger would). */
	public static void tapRow(AppDriver app, int listId, int viewId, String itemText) {
		ListView list = (ListView) app.foreground().findViewById(listId);
		int pos = -1;
		for (int i = 0; i < list.getCount() && pos < 0; i++) if (textOf(list.getAdapter().getItem(i)).equals(itemText)) pos = i;
		assertTrue("no row " + itemText, pos >= 0);
		list.setSelection(pos);
		app.settle();
		View row = list.getChildAt(pos - list.getFirstVisiblePosition());
		row.findViewById(viewId).performClick();
		app.settle();
	}

	/** What a row shows as its name: a menu item's or a food item's. */
	private static String textOf(Object item) {
		if (item instanceof MenuItemEntity) return ((MenuItemEntity) item).displayName;
		if (item instanceof OrderFoodItemEntity) return ((OrderFoodItemEntity) item).foodItem.displayName;
		return "";
	}

	/** Taps a food item's picture in the builder's list (each tap changes its quantity, as the list does). */
	public static void food(AppDriver app, String name) {
		tapRow(app, R.id.lvBuild_ViewFoodList, R.id.ivBuild_View_BuildSubPicture, name);
	}

	/** The names the rows of a list show. */
	static List<String> rows(AppDriver app, int listId) {
		ListView list = (ListView) app.foreground().findViewById(listId);
		List<String> out = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++) out.add(textOf(list.getAdapter().getItem(i)));
		return out;
	}
}
