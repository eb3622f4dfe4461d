package com.bridabex.subway.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bridabex.subway.dao.StoreEntityDao;
import com.bridabex.subway.entities.StoreEntity;
import com.bridabex.subway.host.AppDriver;
import com.bridabex.subway.settings.entityexplorer.EntityExplorerDetailActivity;
import com.bridabex.subway.settings.entityexplorer.EntityExplorerHomeActivity;
import com.bridabex.subway.settings.entityexplorer.EntityExplorerListActivity;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 21, the entity explorer (Developer → Entity Explorer): the entity types, the stored stores (the
 * startup stored those near the simulated location) and one store's fields; other types list their rows
 * through their DAO too.
 */
@RunWith(RobolectricTestRunner.class)
public class EntityExplorerTest {
	@Test
	public void listsTheStoresAndOpensOnesFields() throws Exception {
		SettingsStore settings = SettingsStore.getInstance();
		settings.setSimulateCurrentLocation(true);
		settings.setSimulateLatitude("40.693");
		settings.setSimulateLongitude("-73.967");
		AppDriver app = SettingsApp.start();
		if (app.dialog() != null) app.tap("No Thank You");
		List<StoreEntity> stores = new StoreEntityDao().getAll();
		assertTrue(stores.size() > 1);

		app.tap("More");
		app.tap("Developer");
		app.tap("Entity Explorer");
		assertTrue(app.describe(), app.foreground() instanceof EntityExplorerHomeActivity);
		assertTrue(app.describe().contains("26 Entity Types"));

		app.tap("StoreEntity");
		assertTrue(app.foreground() instanceof EntityExplorerListActivity);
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
