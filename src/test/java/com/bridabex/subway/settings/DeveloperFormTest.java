package com.bridabex.subway.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.location.Location;
import android.widget.CheckBox;
import com.bridabex.subway.host.AppDriver;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 21, Developer settings: the flags, the simulated location, the single-store lock and the update
 * intervals are stored as they are edited and shown again (the server URLs: DeveloperServerTest).
 */
@RunWith(RobolectricTestRunner.class)
public class DeveloperFormTest {
	@Test
	public void developerFormIsStoredAndUsed() throws Exception {
		SettingsStore settings = SettingsStore.getInstance();
		AppDriver app = SettingsApp.start();
		app.tap("More");
		app.tap("Developer");
		String[] flags = {"cbDeveloperResetToDefault", "cbDeveloperKioskModeEnabled", "cbDeveloperPortraitOrientationAllowed",
				"cbDeveloperPrintOrderAllowed", "cbDeveloperAllowFailedOrderRetry", "cbDeveloperSimulateCurrentLocation"};
		for (String flag : flags) app.tap(flag);
		assertTrue(settings.isResetOnRestart() && settings.isKioskMode() && settings.isPortraitOrientationAllowed()
				&& settings.isPrintOrderAllowed() && settings.isSimulateCurrentLocation());
		assertFalse(settings.isAllowFailedOrderRetry());

		app.type("etDeveloperLatitude", "40.693");
		app.type("etDeveloperLongitude", "-73.967");
		app.type("etDeveloperLongitude", "west"); // not a number: the last good value stays
		Location simulated = MyLocation.getSimulatedLocation();
		assertEquals(40.693, simulated.getLatitude(), 1e-4);
		assertEquals(-73.967, simulated.getLongitude(), 1e-4);

		app.type("etDeveloperLockUseToSingleStore", "1003");
		assertEquals("1003", settings.getSingleStoreKey());
		app.type("etDeveloperStoreUpdateTime", "15");
		app.type("etDeveloperCheckSicMinutes", "5");
		assertEquals(15, settings.getStoreUpdateCheckTime());
		assertEquals(5, settings.getCheckSicMinutes());
		app.type("etDeveloperCheckSicMinutes", "soon"); // not a number: 10
		assertEquals(10, settings.getCheckSicMinutes());

		app.back();
		app.tap("Developer");
		for (String flag : flags) {
			assertEquals(flag, !flag.equals("cbDeveloperAllowFailedOrderRetry"), ((CheckBox) app.find(flag)).isChecked());
		}
		assertEquals("1003", app.text("etDeveloperLockUseToSingleStore"));
		assertEquals("15", app.text("etDeveloperStoreUpdateTime"));
		assertEquals("40.693", app.text("etDeveloperLatitude"));
		app.type("etDeveloperLockUseToSingleStore", ""); // an empty key lifts the lock
		assertNull(settings.getSingleStoreKey());
	}
}
