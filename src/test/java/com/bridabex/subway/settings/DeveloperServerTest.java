package com.bridabex.subway.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bridabex.subway.host.AppDriver;
import com.bridabex.subway.host.TestApp;
import com.bridabex.subway.myorder.OrderApp;
import com.bridabex.subway.ordering.SessionManager;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 21, Developer settings (server URLs): the production URL typed on the form is used by the next
 * request (the configuration reload the SIC mode choice offers); forcing multi-level SIC makes the app
 * convert the store's menu to the levels the server gives for it (national menu, regional prices), which
 * then price the order; a server that never answers is given up after the typed request timeout.
 */
@RunWith(RobolectricTestRunner.class)
public class DeveloperServerTest {
	@Test
	public void nextRequestsUseTheTypedServerSicModeAndTimeout() throws Exception {
		AppDriver app = TestApp.start();
		OrderApp.selectLexington(app);
		OrderApp.orderSub(app, "Italian Bread");
		assertEquals("SIC-0002", SessionManager.getCurrentStore().storeItemCollectionEntity.key);
		assertEquals("$6.04", app.text("order_total_layout_subtotal"));
		app.tab(4);
		app.tap("More");
		app.tap("Developer");

		List<String> relayed = new CopyOnWriteArrayList<>();
		String url = TestApp.relay(relayed);
		app.type("etDeveloperProductionUrl", url);
		assertEquals(url, SettingsStore.getInstance().getServerUrl());
		app.tap("tvSettingsDeveloperSimulateServerSicMode");
		app.tap("Use Server Configuration");
		app.tap("Reload");
		assertTrue(relayed.toString(), relayed.contains("GET /SubwayService/Configuration 200"));
		assertEquals("Received", app.text("tvDeveloperCacheConfigurationStatus"));
		assertEquals("SL", app.text("tvDeveloperCurrentSicMode"));

		app.tap("tvSettingsDeveloperSimulateServerSicMode");
		app.tap("Force Multi-Level SIC");
		app.tap("Reload");
		assertEquals("ML", app.text("tvDeveloperCurrentSicMode"));
		assertEquals("SIC-N1,SIC-M006", SessionManager.getCurrentStore().storeItemCollectionEntity.key);
		app.tab(0);
		assertEquals("$5.99", app.text("order_total_layout_subtotal"));
		app.tab(4);

		// a server that never answers: the next request gives up after the typed timeout (1 s, not 30)
		try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
			app.type("etDeveloperRequestTimeout", "1");
			assertEquals(1, SettingsStore.getInstance().getRequestTimeout());
			app.type("etDeveloperProductionUrl", "http://127.0.0.1:" + silent.getLocalPort());
			app.tap("tvSettingsDeveloperSimulateServerSicMode");
			app.tap("Use Server Configuration");
			long start = System.currentTimeMillis();
			app.tap("Reload");
			assertTrue(System.currentTimeMillis() - start < 20000);
		}
	}
}
