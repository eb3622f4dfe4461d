package com.bridabex.subway.host;

import com.bridabex.subway.SubwayMainActivity;
import com.sun.net.httpserver.HttpServer;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.List;
import java.util.concurrent.Executors;

/** Test support: the server stand-in (one per test JVM) and the app started from its launcher, pointed at it. */
public final class TestApp {
	private static String server;

	private TestApp() {
	}

	public static synchronized String server() throws Exception {
		if (server == null) server = AppHost.startServer();
		return server;
	}

	/**
	 * Starts the app as a user does: the launcher, then the first run's language choice and the splash
	 * (tapped when it doesn't end by itself).
	 */
	public static AppDriver start() throws Exception {
		return start(new AppDriver());
	}

	/** The same, on a device that knows where it is; the one-time region notice, when it shows, is dismissed. */
	public static AppDriver startAt(double latitude, double longitude) throws Exception {
		AppDriver app = start(new AppDriver().location(latitude, longitude));
		declineNotice(app);
		return app;
	}

	/**
	 * Dismisses the start's notice (the region notice or the other app's offer) when it shows. It shows once
	 * the app's location lookup ends, a second or so after the tab bar: this waits, at most 10 s, for a dialog.
	 */
	public static void declineNotice(AppDriver app) {
		for (int i = 0; i < 40 && app.dialog() == null; i++) app.waitMs(250);
		if (app.dialog() != null && app.describe().contains("No Thank You")) app.tap("No Thank You");
	}

	/** The user starts the app again from the launcher once its process has ended. */
	public static void restart(AppDriver app) {
		app.restart(new android.content.Intent(android.content.Intent.ACTION_MAIN).addCategory(android.content.Intent.CATEGORY_LAUNCHER)
				.setClass(org.robolectric.RuntimeEnvironment.getApplication(), SubwayMainActivity.class)).settle();
	}

	private static AppDriver start(AppDriver app) throws Exception {
		AppHost.useServer(server());
		app.start(SubwayMainActivity.class);
		return toTabs(app, "English");
	}

	/**
	 * From the first run's language choice to the tab bar: picks the language, then taps the splash until
	 * it ends (it ends on a tap once its work is done, or by itself after its last picture's animation).
	 */
	public static AppDriver toTabs(AppDriver app, String language) {
		app.tap(language);
		for (int i = 0; i < 100 && !tabsShown(app); i++) {
			if (app.top() instanceof com.bridabex.subway.StartupViewActivity) app.tap("splashLayout");
			app.waitMs(200);
		}
		return app;
	}

	/** Lets the splash run its course until the tab bar shows its five tabs (at most 10 s). */
	public static void untilTabBar(AppDriver app) {
		for (int i = 0; i < 40 && !tabsShown(app); i++) app.waitMs(250);
	}

	private static boolean tabsShown(AppDriver app) {
		return app.top() instanceof android.app.TabActivity
				&& ((android.app.TabActivity) app.top()).getTabWidget().getTabCount() == 5;
	}

	/**
	 * A relay on a free loopback port in front of the server stand-in: it passes each request on and notes it
	 * in seen as "METHOD path status" (e.g. "POST /SubwayService/PriceOrderLogs/3001-00001 200"); returns its URL.
	 */
	public static String relay(List<String> seen) throws Exception {
		String stub = server();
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
		return "http://127.0.0.1:" + relay.getAddress().getPort();
	}
}
