package com.bridabex.subway.host;

import com.bridabex.subway.SubwayMainActivity;
import com.bridabex.subway.settings.SettingsStore;
import com.sun.net.httpserver.HttpServer;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stubserver.StubServer;

/**
 * The app's start: Robolectric is the Android host. main() starts the ordering server stand-in on a free
 * loopback port, then runs the app from its launcher activity and reads actions from standard input:
 * tap ID-OR-TEXT [N], type ID TEXT, enter ID, drag ID DX DY, back, wait MS, shot FILE.png, quit. After each
 * action it prints the foreground screen (in NATIVE graphics mode, as the tests: robolectric.properties).
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
	/** Where the host device is: downtown San Diego, near some of the server stand-in's stores. */
	static final double DEVICE_LATITUDE = 32.7157, DEVICE_LONGITUDE = -117.1611;

	/** Starts the server stand-in on a free loopback port and returns its URL. */
	public static String startServer() throws Exception {
		HttpServer server = StubServer.start(0);
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** Points the app's own server settings at the URL. */
	public static void useServer(String url) {
		SettingsStore settings = SettingsStore.getInstance();
		settings.setUserProductionServer(true);
		settings.setProductionServerUrl(url);
		settings.setProductionServerSecureUrl(url);
		// The device is online: the connectivity broadcast Android gives a receiver as it registers
		// (the app registered before its server was pointed here) lets the app ping this server.
		org.robolectric.RuntimeEnvironment.getApplication().sendBroadcast(
				new android.content.Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION)
						.putExtra(android.net.ConnectivityManager.EXTRA_NO_CONNECTIVITY, false));
	}

	public static void main(String[] args) throws Exception {
		System.setProperty("app.server", startServer());
		org.junit.runner.Result result = new JUnitCore().run(AppHost.class);
		for (org.junit.runner.notification.Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		String server = System.getProperty("app.server");
		useServer(server);
		AppDriver app = new AppDriver().location(DEVICE_LATITUDE, DEVICE_LONGITUDE).start(SubwayMainActivity.class);
		System.out.print(app.describe());
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null; ) {
			String[] cmd = line.trim().split("\\s+", 3);
			try {
				switch (cmd[0]) {
					case "tap":
						String[] n = line.trim().substring(4).trim().split(" (?=\\d+$)");
						app.tap(n[0], n.length > 1 ? Integer.parseInt(n[1]) : 1);
						break;
					case "type": app.type(cmd[1], cmd.length > 2 ? cmd[2] : ""); break;
					case "enter": app.enter(cmd[1]); break;
					case "drag":
						String[] d = cmd[2].split("\\s+");
						app.drag(cmd[1], Integer.parseInt(d[0]), Integer.parseInt(d[1]));
						break;
					case "back": app.back(); break;
					case "wait": app.waitMs(Long.parseLong(cmd[1])); break;
					case "shot": app.shot(cmd[1]); System.out.println("saved " + cmd[1]); continue;
					case "quit": return;
					case "": continue;
					default: System.out.println("actions: tap ID-OR-TEXT [N] | type ID TEXT | enter ID | drag ID DX DY | back | wait MS | shot FILE.png | quit"); continue;
				}
			} catch (RuntimeException e) {
				System.out.println("! " + e);
				e.printStackTrace();
			}
			// the app's Reset puts the server settings back to their defaults: the start points them here again,
			// and leaves a URL typed on the Developer screen as it is
			if ("http://orders.foodapp.example".equals(SettingsStore.getInstance().getProductionServerUrl())) useServer(server);
			System.out.print(app.describe());
		}
	}
}
