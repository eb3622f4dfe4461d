package com.bridabex.subway.myorder;

import com.bridabex.subway.R;
import com.bridabex.subway.buildmeal.BuildSteps;
import com.bridabex.subway.host.AppDriver;
import com.bridabex.subway.host.TestApp;

/**
 * Test support for the order screens: the app started at store #1001 (New York, 8.875% tax, tips
 * on pick-up orders), and items built as a user builds them, through tab 0 "New Order".
 */
public final class OrderApp {
	private OrderApp() {
	}

	/** Starts the app at store #1001. */
	public static AppDriver start() throws Exception {
		return TestApp.startAt(40.7505, -73.988);
	}

	/** New Order → Subs → the first sub's 6" button → a bread → Order → no meal: ends on My Order. */
	public static void orderSub(AppDriver app, String bread) {
		orderSub(app, "btnMenu_Item__Size6", bread, null, null);
	}

	/**
	 * New Order → Subs → the first sub's size button (btnMenu_Item__Size6, __Size12) → a bread → Order → a
	 * meal of the side and drink (none: "No Thanks"): ends on My Order.
	 */
	public static void orderSub(AppDriver app, String size, String bread, String side, String drink) {
		app.tab(0);
		if (app.foreground() instanceof OrderViewActivity) app.tap("order_main_add");
		app.tap("Subs");
		app.tap(size);
		BuildSteps.food(app, bread);
		app.tap("buildViewOrderBtn");
		if (side == null) {
			app.tap("genericTwoColumnNoThanks");
		} else {
			BuildSteps.tapRow(app, R.id.lstColumnOne, R.id.col1RowImage, side);
			BuildSteps.tapRow(app, R.id.lstColumnTwo, R.id.col1RowImage, drink);
			app.tap("generic_two_columns_order");
		}
	}

	/** Says "Proceed" to each warning the app shows (a different day than today, just before midnight; a live store). */
	public static void proceed(AppDriver app) {
		while (app.dialog() != null && app.describe().contains("\"Proceed\"")) app.tap("Proceed");
	}

	/** Settings → Account: signs in as a customer the server holds (demo@example.com). */
	public static void signIn(AppDriver app) {
		app.tab(4);
		app.tap("Account");
		app.type("checkout_email", "demo@example.com");
		app.type("checkout_password", "demo1234");
		app.tap("checkout_sign_in");
	}

	/** Store Locator → search "#1002" → list → Select: Lexington Ave & E 53rd St (prices 10% above #1001's) becomes the order's store. */
	public static void selectLexington(AppDriver app) {
		app.tab(2);
		com.bridabex.subway.locator.LocatorApp.search(app, "#1002");
		if (app.text("locator_list_button").equals("Map")) app.tap("locator_list_button");
		com.bridabex.subway.locator.LocatorApp.tap(app, com.bridabex.subway.locator.LocatorApp.row("Lexington Ave & E 53rd St"),
				R.id.btnLocatorStoreDetailSelect);
	}

	/** A shown price ("$7.38", "-$0.74") in dollars. */
	public static double price(AppDriver app, String id) {
		return Double.parseDouble(app.text(id).replace("$", ""));
	}
}
