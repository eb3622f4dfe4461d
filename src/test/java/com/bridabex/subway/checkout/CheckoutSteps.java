package com.bridabex.subway.checkout;

import android.view.View;
import com.bridabex.subway.host.AppDriver;
import com.bridabex.subway.host.AppHost;
import com.bridabex.subway.host.TestApp;
import com.sun.net.httpserver.HttpServer;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import kankan.wheel.widget.WheelView;

/**
 * Steps the checkout tests share: a start at a place, a sub ordered through the menu screens, a time chosen
 * on the wheels, the summary's warning marks, waiting on the app's timers, a relay noting the app's requests.
 */
final class CheckoutSteps {
	private CheckoutSteps() {
	}

	/** The device in downtown San Diego: the app picks the Gaslamp store; its region notice is dismissed. */
	static AppDriver startInSanDiego() throws Exception {
		return startAt(32.7111, -117.1603);
	}

	/** The device at this place: the app picks the nearest store; its region notice is dismissed. */
	static AppDriver startAt(double latitude, double longitude) throws Exception {
		AppDriver app = TestApp.startAt(latitude, longitude);
		TestApp.untilTabBar(app);
		for (int i = 0; i < 10 && app.dialog() == null; i++) app.waitMs(500);
		app.tap("No Thank You");
		return app;
	}

	/** New Order, Subs, the first sub at the size asked, its first bread, Order, no meal; then My Order. */
	static void orderSub(AppDriver app, String sizeButton) {
		app.tab(0);
		app.tap("Subs");
		app.tap(sizeButton);
		app.tap("ivBuild_View_BuildSubPicture");
		app.waitMs(3000);
		app.tap("buildViewOrderBtn");
		app.waitMs(3000);
		app.tap("genericTwoColumnNoThanks");
		if (!(app.foreground() instanceof com.bridabex.subway.myorder.OrderViewActivity)) app.tap("my_order_button");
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

	/**
	 * Points the app at a relay in front of the server stand-in and returns the requests it passes on,
	 * each as "METHOD path status" (e.g. "POST /SubwayService/PriceOrderLogs/3001-00001 200").
	 */
	static List<String> relayRequests() throws Exception {
		String stub = TestApp.server();
		List<String> seen = new CopyOnWriteArrayList<>();
		HttpServer relay = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		relay.createContext("/", ex -> {
			HttpURLConnection c = (HttpURLConnection) new URL(stub + ex.getRequestURI()).openConnection();
			c.setRequestMethod(ex.getRequestMethod());
			ex.getRequestHeaders().forEach((name, values) -> c.setRequestProperty(name, values.get(0)));
			byte[] body = ex.getRequestBody().readAllBytes();
			if (body.length > 0) {
				c.setDoOutput(true);
				c.getOutputStream().write(body);
			}
			int code = c.getResponseCode();
			seen.add(ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + " " + code);
			try (InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream()) {
				byte[] reply = in == null ? new byte[0] : in.readAllBytes();
				ex.getResponseHeaders().set("Content-Type", String.valueOf(c.getContentType()));
				ex.sendResponseHeaders(code, reply.length == 0 ? -1 : reply.length);
				ex.getResponseBody().write(reply);
			}
			ex.close();
		});
		relay.setExecutor(Executors.newCachedThreadPool());
		relay.start();
		AppHost.useServer("http://127.0.0.1:" + relay.getAddress().getPort());
		return seen;
	}
}
