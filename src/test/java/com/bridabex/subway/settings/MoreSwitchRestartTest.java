package com.bridabex.subway.settings;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bridabex.subway.StartupViewActivity;
import com.bridabex.subway.dao.SettingsDao;
import com.bridabex.subway.host.AppDriver;
import com.bridabex.subway.host.TestApp;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * More: a switch is saved where the code keeps it (Disable SIC Warning in the preferences, Disable
 * sounds in the settings row) and read back when More is built again, and after the app's own restart
 * (picking a language restarts it through resetApp). That restart flushes the database, so the
 * settings row starts again from its defaults: only the preference-backed switch outlives it.
 */
@RunWith(RobolectricTestRunner.class)
public class MoreSwitchRestartTest {
	@Test
	public void switchIsSavedAndOutlivesTheRestart() throws Exception {
		AppDriver app = SettingsApp.start();
		app.tap("More");
		SettingsApp.tick(app, "Disable SIC Warning");
		SettingsApp.tick(app, "Disable sounds");
		assertTrue(SettingsStore.getInstance().isDisableSicWarning());
		assertFalse(new SettingsDao().findByKey("Settings0").sounds);

		app.back();
		app.tap("More");
		assertTrue(SettingsApp.box(app, "Disable SIC Warning").isChecked());
		assertTrue(SettingsApp.box(app, "Disable sounds").isChecked());

		app.tap("Language");
		app.tap("English");
		if (app.top() instanceof StartupViewActivity) app.tap("splashLayout");
		TestApp.untilTabBar(app);
		app.tab(4);
		app.tap("More");
		assertTrue(app.describe(), SettingsApp.box(app, "Disable SIC Warning").isChecked());
		assertFalse(SettingsApp.box(app, "Disable sounds").isChecked());
	}
}
