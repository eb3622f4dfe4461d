package com.bridabex.subway.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import android.widget.TextView;
import com.bridabex.subway.StartupViewActivity;
import com.bridabex.subway.host.AppDriver;
import com.bridabex.subway.host.TestApp;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** More → Language: the choice is saved, the app restarts itself (alarm, then kill) and comes back in that language. */
@RunWith(RobolectricTestRunner.class)
public class LanguageChangeTest {
	@Test
	public void languageChangeRestartsInThatLanguage() throws Exception {
		AppDriver app = SettingsApp.start();
		app.tap("More");
		app.tap("Language");
		app.tap("Español");

		assertEquals("es", SettingsStore.getInstance().getLanguageCode());
		if (app.top() instanceof StartupViewActivity) app.tap("splashLayout");
		TestApp.untilTabBar(app);
		String screen = app.describe();
		assertTrue(screen, screen.contains("\"Nuevo pedido\"") && screen.contains("\"Ajustes\""));
		app.tab(4);
		app.tap("settings_view_more_button");
		TextView language = (TextView) ((android.view.View) app.find("Language").getParent()).findViewById(com.bridabex.subway.R.id.tvSettingsListViewRowDescription);
		assertEquals("Español", language.getText().toString());
	}
}
