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

	/**
	 * Starts the app again as Android does once its process has ended (the app's own restart: resetApp
	 * kills the process and its alarm opens the launcher): the old windows are gone, the application is
	 * created anew (a new process opens the database afresh), then the launcher activity runs.
	 */
	public static AppDriver restart() {
		org.robolectric.shadows.ShadowDialog.reset();
		org.robolectric.RuntimeEnvironment.getApplication().onCreate();
		return new AppDriver().start(SubwayMainActivity.class);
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
}
