package com.bridabex.subway.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bridabex.subway.host.AppDriver;
import com.bridabex.subway.host.TestApp;
import com.sun.net.httpserver.HttpServer;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Developer settings: the production URL typed on the form is stored at once and the next request (the
 * configuration reload the SIC mode choice offers) goes to it. The new address is a loopback relay that
 * notes each request and passes it on to the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class DeveloperServerUrlTest {
	@Test
	public void nextRequestUsesTheNewServerUrl() throws Exception {
		String stub = TestApp.server();
		List<String> relayed = new CopyOnWriteArrayList<>();
		HttpServer relay = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		relay.createContext("/", ex -> {
			relayed.add(ex.getRequestMethod() + " " + ex.getRequestURI());
			HttpURLConnection c = (HttpURLConnection) new URL(stub + ex.getRequestURI()).openConnection();
			int code = c.getResponseCode();
			try (InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream()) {
				byte[] body = in.readAllBytes();
				ex.sendResponseHeaders(code, body.length);
				ex.getResponseBody().write(body);
			}
			ex.close();
		});
		relay.start();
		String url = "http://127.0.0.1:" + relay.getAddress().getPort();

		AppDriver app = SettingsApp.start();
		app.tap("More");
		app.tap("Developer");
		app.type("etDeveloperProductionUrl", url);
		assertEquals(url, SettingsStore.getInstance().getServerUrl());
		assertTrue(relayed.isEmpty());

		app.tap("tvSettingsDeveloperSimulateServerSicMode");
		app.tap("Use Server Configuration");
		app.tap("Reload");
		assertTrue(relayed.toString(), relayed.contains("GET /SubwayService/Configuration"));
		assertEquals("Received", app.text("tvDeveloperCacheConfigurationStatus"));
		relay.stop(0);
	}
}
