package com.bridabex.subway.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.location.Location;
import android.widget.CheckBox;
import com.bridabex.subway.dao.StoreEntityDao;
import com.bridabex.subway.entities.StoreEntity;
import com.bridabex.subway.host.AppDriver;
import com.bridabex.subway.locator.LocatorApp;
import com.bridabex.subway.settings.entityexplorer.EntityExplorerDetailActivity;
import com.bridabex.subway.settings.entityexplorer.EntityExplorerHomeActivity;
import com.bridabex.subway.settings.entityexplorer.EntityExplorerListActivity;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 21, Developer settings and the entity explorer: the flags, the simulated location, the
 * single-store lock and the update intervals are stored as they are edited and shown again (the server
 * URLs: DeveloperServerTest); the entity explorer lists the entity types, a type's stored rows and a
 * row's fields.
 */
@RunWith(RobolectricTestRunner.class)
public class DeveloperFormTest {
	@Test
	public void developerFormIsStoredAndShownAgainAndTheEntityExplorerListsTheStoredRows() throws Exception {
		// the simulated location set before the start (LocatorApp): the startup stores the stores near it
		AppDriver app = LocatorApp.start();
		SettingsStore settings = SettingsStore.getInstance();
		app.tab(4);
		app.tap("More");
		app.tap("Developer");
		assertTrue(((CheckBox) app.find("cbDeveloperSimulateCurrentLocation")).isChecked());
		String[] flags = {"cbDeveloperResetToDefault", "cbDeveloperKioskModeEnabled", "cbDeveloperPortraitOrientationAllowed",
				"cbDeveloperPrintOrderAllowed", "cbDeveloperAllowFailedOrderRetry"};
		for (String flag : flags) app.tap(flag);
		assertTrue(settings.isResetOnRestart() && settings.isKioskMode() && settings.isPortraitOrientationAllowed()
				&& settings.isPrintOrderAllowed());
		assertFalse(settings.isAllowFailedOrderRetry());

		app.type("etDeveloperLatitude", "40.7505");
		app.type("etDeveloperLongitude", "-73.988");
		app.type("etDeveloperLongitude", "west"); // not a number: the last good value stays
		Location simulated = MyLocation.getSimulatedLocation();
		assertEquals(40.7505, simulated.getLatitude(), 1e-4);
		assertEquals(-73.988, simulated.getLongitude(), 1e-4);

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
		assertEquals("40.7505", app.text("etDeveloperLatitude"));
		app.type("etDeveloperLockUseToSingleStore", ""); // an empty key lifts the lock
		assertNull(settings.getSingleStoreKey());

		// the entity explorer: the entity types, the stored stores and one store's fields; other types list
		// their rows through their DAO too
		app.tap("Entity Explorer");
		assertTrue(app.describe(), app.foreground() instanceof EntityExplorerHomeActivity);
		assertTrue(app.describe().contains("26 Entity Types"));
		app.tap("StoreEntity");
		assertTrue(app.foreground() instanceof EntityExplorerListActivity);
		List<StoreEntity> stores = new StoreEntityDao().getAll();
		assertTrue(stores.size() > 1);
		String list = app.describe();
		assertTrue(list, list.contains("StoreEntity: " + stores.size() + " object(s)"));
		for (StoreEntity store : stores) assertTrue(list, list.contains("\"StoreEntity/p" + store.Z_PK + "\""));
		StoreEntity first = stores.get(0);
		app.tap("StoreEntity/p" + first.Z_PK);
		assertTrue(app.foreground() instanceof EntityExplorerDetailActivity);
		String detail = app.describe();
		assertTrue(detail, detail.contains("\"StoreEntity - Attributes\""));
		assertTrue(detail, detail.contains("\"" + first.name + "\"") && detail.contains("\"" + first.key + "\""));
		app.back();
		app.back();
		app.tap("SettingsEntity");
		assertTrue(app.describe(), app.describe().contains("SettingsEntity: 1 object(s)"));
	}
}
