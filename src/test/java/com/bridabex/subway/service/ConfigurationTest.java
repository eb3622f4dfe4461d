package com.bridabex.subway.service;

import static org.junit.Assert.assertEquals;

import com.bridabex.subway.entities.ConfigurationEntity;
import com.bridabex.subway.host.AppDriver;
import com.bridabex.subway.host.TestApp;
import com.bridabex.subway.ordering.SessionManager;
import com.bridabex.subway.utility.DateUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConfigurationTest {
	@Test
	public void theAppFollowsTheServersConfiguration() throws Exception {
		AppDriver app = TestApp.start();
		app.tab(4);
		app.tap("More");
		app.tap("Developer");

		// the developer makes the app take the server for a multi-level one: it converts to that mode
		app.tap("tvSettingsDeveloperSimulateServerSicMode");
		app.tap("Force Multi-Level SIC");
		app.tap("Reload");
		assertEquals("ML", ServiceApp.texts(app, "tvDeveloperCurrentSicMode").get(0));

		// back to the server's own configuration: its mode (single-level) and its collection, whose time
		// the server takes from the collection itself
		app.tap("tvSettingsDeveloperSimulateServerSicMode");
		app.tap("Use Server Configuration");
		app.tap("Reload");
		assertEquals("SL", ServiceApp.texts(app, "tvDeveloperCurrentSicMode").get(0));
		assertEquals("Received", ServiceApp.texts(app, "tvDeveloperCacheConfigurationStatus").get(0));
		ConfigurationEntity configuration = EntityService.getConfiguration();
		assertEquals("SL", configuration.sicMode);
		assertEquals("SIC-0001", configuration.sicKey);
		assertEquals(DateUtils.parseIso8601DateTime("2024-05-01T12:00:00+0000"), configuration.sicModificationTime);
		assertEquals("SIC-0001", SessionManager.getCurrentStore().storeItemCollectionEntity.key);
	}
}
