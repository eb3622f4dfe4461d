package com.bridabex.subway.checkout;

import android.view.View;
import com.bridabex.subway.host.AppDriver;
import com.bridabex.subway.host.TestApp;
import com.bridabex.subway.myorder.OrderApp;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import kankan.wheel.widget.WheelView;

/**
 * Steps the checkout tests share: a start at a place, a sub ordered through the menu screens, a time chosen
 * on the wheels, the summary's warning marks, waiting on the app's timers.
 */
final class CheckoutSteps {
	private CheckoutSteps() {
	}

	/** The device in downtown San Diego: the app picks the Gaslamp store. */
	static AppDriver startInSanDiego() throws Exception {
		return TestApp.startAt(32.7111, -117.1603);
	}

	/** New Order, Subs, the first sub at the size asked, Italian bread, Order, no meal: ends on My Order. */
	static void orderSub(AppDriver app, String sizeButton) {
		OrderApp.orderSub(app, sizeButton, "Italian Bread", null, null);
	}

	/** The customer info of a guest. */
	static void fillCustomer(AppDriver app, String email) {
		app.type("etSettingsCustomerFirst", "Pat");
		app.type("etSettingsCustomerLast", "Lee");
		app.type("etSettingsCustomerEmail", email);
		app.type("etSettingsCustomerPhone", "6195550123");
	}

	/** Lets real time pass (the app's timers run on it) until the screen shows the text, at most the seconds given. */
	static void waitFor(AppDriver app, String text, int seconds) throws InterruptedException {
		for (int i = 0; i < seconds * 2 && !app.describe().contains(text); i++) {
			Thread.sleep(500);
			app.settle();
		}
	}

	/** Whether the summary's warning mark of this id (image_view_warning_...) shows. */
	static boolean warns(AppDriver app, String id) {
		android.app.Activity summary = app.foreground();
		return summary.findViewById(summary.getResources().getIdentifier(id, "id", summary.getPackageName())).getVisibility() == View.VISIBLE;
	}

	/** Drags a wheel of the time picker to the item at the index, as a finger does (the wheel may refuse). */
	static void spin(AppDriver app, String wheelId, int index) {
		WheelView wheel = (WheelView) app.find(wheelId);
		int steps = index - wheel.f();
		if (steps == 0) return;
		View item = wheel.c().getItem(wheel.f(), null, null);
		item.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		app.drag(wheelId, 0, -steps * item.getMeasuredHeight());
	}

	/** Opens the time picker and turns it to tomorrow (day 61; 60 is today) at 1:00 PM. */
	static void chooseTomorrowAtOnePm(AppDriver app) {
		app.tap("tvCheckoutTimeViewDay");
		spin(app, "day", 61);
		spin(app, "ampm", 1);
		spin(app, "hour", 0);
		spin(app, "mins", 0);
	}

	/** Tomorrow at the hour, on the store's clock (San Diego). */
	static Date tomorrowAt(int hour) {
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("America/Los_Angeles"));
		c.add(Calendar.DATE, 1);
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTime();
	}
}
