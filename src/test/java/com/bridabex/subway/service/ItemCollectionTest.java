package com.bridabex.subway.service;

import static org.junit.Assert.assertEquals;

import com.bridabex.subway.host.AppDriver;
import com.bridabex.subway.host.TestApp;
import com.bridabex.subway.ordering.SessionManager;
import com.bridabex.subway.settings.SettingsStore;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ItemCollectionTest {
	@Test
	public void aStoresMenuComesFromTheServerAsOneCollectionOrAsMergedLevels() throws Exception {
		AppDriver app = TestApp.start();

		// single-level: store #1002 sells from collection SIC-0002, the bundled menu priced 10% up
		ServiceApp.selectStore(app, "1002");
		assertEquals("SIC-0002", SessionManager.getCurrentStore().storeItemCollectionEntity.key);
		ServiceApp.orderChips(app);
		assertEquals("$1.42", app.text("order_total_layout_subtotal"));

		// multi-level: the developer makes the app take the server for a multi-level one and reload its
		// configuration; the app converts, asking the server for the store's levels (national menu, then
		// regional prices), and prices the order from the merged menu
		app.tab(4);
		app.tap("More");
		app.tap("Developer");
		app.tap("tvSettingsDeveloperSimulateServerSicMode");
		app.tap("Force Multi-Level SIC");
		app.tap("Reload");
		assertEquals("ML", SettingsStore.getInstance().getSicMode());
		assertEquals("SIC-N1,SIC-M006", SessionManager.getCurrentStore().storeItemCollectionEntity.key);
		app.tab(0);
		assertEquals("$1.29", app.text("order_total_layout_subtotal"));
	}
}
