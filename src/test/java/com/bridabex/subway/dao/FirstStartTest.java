/*
 * A first start is run with the server pointed at a port nothing answers on, so everything the app
 * shows must come from its bundled assets. The test picks English, waits for the tab bar, then
 * checks the database's version, the default store and its first item collection against the same
 * asset files the app read. It compares the row counts of four sections of that collection and the
 * New Order grid's cells, menu by menu.
 */
package com.bridabex.subway.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.GridView;
import com.bridabex.subway.SubwayApplication;
import com.bridabex.subway.SubwayMainActivity;
import com.bridabex.subway.TabBarActivity;
import com.bridabex.subway.entities.MainMenuEntity;
import com.bridabex.subway.entities.StoreEntity;
import com.bridabex.subway.entities.StoreItemCollectionEntity;
import com.bridabex.subway.host.AppDriver;
import com.bridabex.subway.host.AppHost;
import com.bridabex.subway.myorder.MyOrderActivity;
import com.bridabex.subway.ordering.SessionManager;
import com.bridabex.subway.service.EntityService;
import java.net.ServerSocket;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Job 1, Start, with no server to reach: the database is created from the schema, the bundled
 * "Default" store and its item collection load from the assets, and the New Order tab's grid
 * shows the collection's main menus.
 */
@RunWith(RobolectricTestRunner.class)
public class FirstStartTest {
	@Test
	public void firstStartCreatesDatabaseAndLoadsBundledStoreAndMenu() throws Exception {
		// The database file must be absent before the start, so the checks below prove it was
		// created in this run.
		assertFalse(RuntimeEnvironment.getApplication().getDatabasePath("SubwayAndroid").exists());
		int closedPort;
		// The port was free and is released again as the block ends, so the app's requests to it
		// are refused.
		try (ServerSocket s = new ServerSocket(0)) {
			closedPort = s.getLocalPort();
		}
		AppHost.useServer("http://127.0.0.1:" + closedPort);
		AppDriver app = new AppDriver().start(SubwayMainActivity.class);
		app.tap("English");
		// At most 20 waits of half a second, so about ten seconds of looper time, for the language
		// choice to reach the tab bar.
		for (int i = 0; i < 20 && !(app.top() instanceof TabBarActivity); i++) app.waitMs(500);
		assertTrue(app.describe(), app.top() instanceof TabBarActivity);

		assertEquals(46, SubwayApplication.getDataManager().getDatabase().getVersion());

		EntityService es = EntityService.getInstance();
		// Expected values come from the assets themselves, so the test follows whatever the bundle
		// holds.
		JSONObject storeJson = new JSONObject(es.readFile("resource/DefaultStore.txt"));
		// Only the store's first collection key is followed; the store is expected to carry that
		// collection.
		String sicKey = storeJson.getJSONArray("storeItemCollectionKeys").getString(0);
		JSONObject sicJson = new JSONObject(es.readFile("resource/" + sicKey + ".txt"));

		StoreEntity store = EntityService.getDefaultStore();
		assertEquals(storeJson.getString("name"), store.name);
		assertEquals(storeJson.getDouble("salesTaxRate"), store.saleTaxRate, 1e-9);
		StoreItemCollectionEntity sic = store.storeItemCollectionEntity;
		assertEquals(sicKey, sic.key);
		assertEquals("Default", SessionManager.getCurrentStore().key);
		assertEquals(store.Z_PK, SessionManager.getCurrentOrder().store.Z_PK);

		// Every section of the bundled collection arrived (a swallowed error leaves rows out).
		assertEquals(sicJson.getJSONArray("foodItems").length(),
				new FoodItemDao().findForStoreItemCollection(sic, null, null).size());
		assertEquals(sicJson.getJSONArray("specials").length(), new SpecialEntityDao().getSpecialsForStore(store).size());
		assertEquals(sicJson.getJSONArray("resources").length(), ResourceDao.getInstance().findByCollection(sic).size());
		assertEquals(sicJson.getJSONArray("menuItems").length(), new MenuItemDao().findMenuItemsByCollection(sic).size());

		// The New Order tab's grid shows the bundled main menus, in position order.
		app.tab(0);
		assertTrue(app.foreground() instanceof MyOrderActivity);
		GridView grid = (GridView) app.foreground().findViewById(com.bridabex.subway.R.id.gvMyOrder);
		JSONArray mainMenus = sicJson.getJSONArray("mainMenus");
		// Rounds the menu count up to a whole row of three: 7 menus give (7 + 2) / 3 * 3 = 9
		// cells, and 6 give exactly 6.
		int cells = (mainMenus.length() + 2) / 3 * 3; // the adapter pads the last row of three with empty cells
		assertEquals(cells, grid.getAdapter().getCount());
		String screen = app.describe();
		for (int i = 0; i < mainMenus.length(); i++) {
			MainMenuEntity shown = (MainMenuEntity) grid.getAdapter().getItem(i);
			assertEquals(mainMenus.getJSONObject(i).getString("title"), shown.title);
			assertEquals(sic.Z_PK, shown.sic.Z_PK);
			assertEquals(mainMenus.getJSONObject(i).getString("menuKey"), shown.menu.key);
			// describe() writes each view's text inside double quotes, so a title matches only as
			// a whole text.
			assertTrue(screen, screen.contains("\"" + shown.title + "\""));
		}
		// Each padding cell after the last menu returns null from the adapter.
		for (int i = mainMenus.length(); i < cells; i++) assertEquals(null, grid.getAdapter().getItem(i));
	}
}
