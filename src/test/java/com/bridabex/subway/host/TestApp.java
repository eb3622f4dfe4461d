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

	/** Starts the app as a user does: the launcher, then the first run's language choice and the splash. */
	public static AppDriver start() throws Exception {
		AppHost.useServer(server());
		AppDriver app = new AppDriver().start(SubwayMainActivity.class);
		app.tap("English");
		app.tap("splashLayout");
		return app;
	}
}
