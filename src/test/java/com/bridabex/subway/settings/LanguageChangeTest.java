package com.bridabex.subway.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;
import com.bridabex.subway.R;
import com.bridabex.subway.StartupViewActivity;
import com.bridabex.subway.dao.SettingsDao;
import com.bridabex.subway.host.AppDriver;
import com.bridabex.subway.host.TestApp;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 20, Settings → More, switches and language: a switch is saved where the code keeps it (Disable SIC
 * Warning in the preferences, Disable sounds in the settings row) and read back when More is built again;
 * a language picked is saved and the app restarts itself (alarm, then kill) in that language. The restart
 * flushes the database, so the settings row starts again from its defaults: only the preference-backed
 * switch outlives it.
 */
@RunWith(RobolectricTestRunner.class)
public class LanguageChangeTest {
	@Test
	public void switchesAreSavedAndALanguageChangeRestartsInThatLanguage() throws Exception {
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
		app.tap("Español");
		assertEquals("es", SettingsStore.getInstance().getLanguageCode());
		if (app.top() instanceof StartupViewActivity) app.tap("splashLayout");
		TestApp.untilTabBar(app);
		String screen = app.describe();
		assertTrue(screen, screen.contains("\"Nuevo pedido\"") && screen.contains("\"Ajustes\""));
		app.tab(4);
		app.tap("settings_view_more_button");
		TextView language = ((View) app.find("Language").getParent()).findViewById(R.id.tvSettingsListViewRowDescription);
		assertEquals("Español", language.getText().toString());
		assertTrue(app.describe(), SettingsApp.box(app, "Disable SIC Warning").isChecked());
		assertFalse(SettingsApp.box(app, "Disable sounds").isChecked());
	}
}
