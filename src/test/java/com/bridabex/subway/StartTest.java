/*
 * Runs the app from a cold start under Robolectric against TestApp's server: the three-language
 * welcome screen, Español chosen through TestApp.toTabs, then the tab bar. It checks the stored
 * language code, five tabs with tab 2 (the locator) open first in Spanish, and that tapping tabs 0
 * to 4 makes each current with its first screen in front.
 */
package com.bridabex.subway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TabHost;
import com.bridabex.subway.host.AppDriver;
import com.bridabex.subway.host.AppHost;
import com.bridabex.subway.host.TestApp;
import com.bridabex.subway.locator.LocatorActivity;
import com.bridabex.subway.myorder.MyOrderActivity;
import com.bridabex.subway.mysubway.favorites.FavoritesActivity;
import com.bridabex.subway.settings.SettingsActivity;
import com.bridabex.subway.specials.SpecialsActivity;
import com.bridabex.subway.settings.SettingsStore;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 1, Start (SubwayMainActivity, StartupViewActivity): the first run's language choice, the splash,
 * then the tab bar of five tabs, each opening its first screen, in the language chosen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void firstStartChoosesLanguageThenEachTabOpensItsFirstScreen() throws Exception {
		AppHost.useServer(TestApp.server());
		AppDriver app = new AppDriver().start(SubwayMainActivity.class);
		assertTrue(app.describe().contains("Welcome - Bienvenido - Bienvenue"));
		TestApp.toTabs(app, "Español");
		// The choice must reach SettingsStore as the code "es", not only change what the screens
		// show.
		assertEquals("es", SettingsStore.getInstance().getLanguageCode());

		assertTrue(app.describe(), app.top() instanceof TabBarActivity);
		TabHost tabs = ((TabBarActivity) app.top()).getTabHost();
		assertEquals(5, tabs.getTabWidget().getTabCount());
		assertEquals(2, tabs.getCurrentTab());
		assertTrue(app.foreground() instanceof LocatorActivity);
		assertTrue(app.describe(), app.describe().contains("Nuevo pedido") && app.describe().contains("Mapa"));

		// firstScreens[i] is the screen tab i must bring up, so this order must match the tab
		// bar's.
		Class<?>[] firstScreens = {MyOrderActivity.class, FavoritesActivity.class, LocatorActivity.class,
				SpecialsActivity.class, SettingsActivity.class};
		for (int i = 0; i < firstScreens.length; i++) {
			app.tab(i);
			assertEquals(i, tabs.getCurrentTab());
			assertTrue(app.foreground().getClass().getName(), firstScreens[i].isInstance(app.foreground()));
		}
		// The loop ends on tab 4, Settings, so its Spanish "Acerca de" shows the language reached
		// the last tab too.
		assertTrue(app.describe(), app.describe().contains("Acerca de"));
	}
}
