package com.bridabex.subway.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.bridabex.subway.checkout.CheckoutActivity;
import com.bridabex.subway.checkout.CustomerInfoActivity;
import com.bridabex.subway.checkout.TimeActivity;
import com.bridabex.subway.host.AppDriver;
import com.bridabex.subway.locator.LocatorActivity;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 19, Settings rows (SettingsActivity): each row of the Settings screen opens its screen in the tab,
 * and back returns to Settings; About shows the version and opens its links and Copyright Messages; More
 * opens More.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsRowsTest {
	@Test
	public void eachRowOpensItsScreen() throws Exception {
		AppDriver app = SettingsApp.start();
		assertTrue(app.describe(), app.foreground() instanceof SettingsActivity);

		String[] rows = {"About", "Account", "Customer", "Store", "Pickup", "Payment Type"};
		Class<?>[] screens = {SettingsAboutActivity.class, CheckoutActivity.class, CustomerInfoActivity.class,
				LocatorActivity.class, TimeActivity.class, PaymentTypeActivity.class};
		for (int i = 0; i < rows.length; i++) {
			app.tap(rows[i]);
			assertTrue(rows[i] + ": " + app.describe(), screens[i].isInstance(app.foreground()));
			app.back();
			assertTrue(rows[i] + " back: " + app.describe(), app.foreground() instanceof SettingsActivity);
		}

		// About: version and app id; its links leave the app for the browser; Copyright Messages and back
		app.tap("About");
		assertEquals("v1.0 (b1)", app.text("settings_about_version"));
		assertEquals(SettingsStore.getInstance().getUniqueId(), app.text("settings_about_app_id"));
		app.tap("Privacy Policy");
		app.tap("Terms of Use");
		app.tap("Web Page");
		List<String> links = new ArrayList<>();
		for (Intent i : app.leftApp.subList(app.leftApp.size() - 3, app.leftApp.size())) links.add(i.getAction() + " " + i.getDataString());
		assertEquals(Arrays.asList("android.intent.action.VIEW http://www.appmaker.example/privacypolicy.pdf",
				"android.intent.action.VIEW http://www.appmaker.example/termsofuse.pdf", "android.intent.action.VIEW http://www.appmaker.example"), links);
		app.tap("Copyright Messages");
		app.find("Jake Wharton");
		app.tap("Done");
		assertTrue(app.describe(), app.foreground() instanceof SettingsAboutActivity);
		app.tap("Back");
		assertTrue(app.describe(), app.foreground() instanceof SettingsActivity);

		app.tap("More");
		assertTrue(app.describe(), app.foreground() instanceof SettingsMoreActivity);
	}
}
