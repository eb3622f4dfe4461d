package com.bridabex.subway.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bridabex.subway.StartupViewActivity;
import com.bridabex.subway.host.AppDriver;
import com.bridabex.subway.host.AppHost;
import com.bridabex.subway.host.TestApp;
import com.bridabex.subway.locator.LocatorApp;
import com.bridabex.subway.ordering.SessionManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 20, Settings → More → Reset: resetApp(true) raises the reset flags, drops the database (order and
 * settings row) and kills the process; the launch that follows puts the preferences back to their
 * defaults, so the app starts as on a first run: language choice, no customer, the bundled store for
 * settings and order.
 */
@RunWith(RobolectricTestRunner.class)
public class ResetToDefaultsTest {
	@Test
	public void resetClearsOrderAndSettings() throws Exception {
		SettingsStore prefs = SettingsStore.getInstance();
		AppDriver app = LocatorApp.start();
		app.tab(4);
		assertEquals("1003", SessionManager.getCurrentOrder().store.key);
		app.tap("Customer");
		app.type("etSettingsCustomerFirst", "Ann");
		app.type("etSettingsCustomerLast", "Lee");
		app.back();
		assertTrue(app.describe(), app.describe().contains("\"Ann Lee\""));
		app.tap("More");
		SettingsApp.tick(app, "Disable SIC Warning");

		app.tap("Reset");
		app.tap("Reset Now!");
		assertTrue(app.describe(), app.describe().contains("Welcome - Bienvenido - Bienvenue"));
		assertFalse(prefs.isResetAllSettings());
		assertFalse(prefs.isDisableSicWarning());
		assertFalse(prefs.isSimulateCurrentLocation());
		AppHost.useServer(TestApp.server());
		app.tap("English");
		if (app.top() instanceof StartupViewActivity) app.tap("splashLayout");
		TestApp.untilTabBar(app);
		app.tab(4);
		String screen = app.describe();
		assertFalse(screen, screen.contains("Ann Lee"));
		assertEquals("Default", SessionManager.getSettings().store.key);
		assertEquals("Default", SessionManager.getCurrentOrder().store.key);
		assertEquals(0, SessionManager.getCurrentOrder().orderItems.size());
	}
}
