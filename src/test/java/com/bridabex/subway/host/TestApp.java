package com.bridabex.subway.host;

import com.bridabex.subway.SubwayMainActivity;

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

	/** The same, on a device that knows where it is. */
	public static AppDriver startAt(double latitude, double longitude) throws Exception {
		return start(new AppDriver().location(latitude, longitude));
	}

	private static AppDriver start(AppDriver app) throws Exception {
		AppHost.useServer(server());
		app.start(SubwayMainActivity.class);
		app.tap("English");
		if (app.top() instanceof com.bridabex.subway.StartupViewActivity) app.tap("splashLayout");
		return app;
	}
}
