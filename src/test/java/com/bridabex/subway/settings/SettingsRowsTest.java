package com.bridabex.subway.settings;

import static org.junit.Assert.assertTrue;

import com.bridabex.subway.checkout.CheckoutActivity;
import com.bridabex.subway.checkout.CustomerInfoActivity;
import com.bridabex.subway.checkout.TimeActivity;
import com.bridabex.subway.host.AppDriver;
import com.bridabex.subway.locator.LocatorActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Tab 4: each row of the Settings screen opens its screen in the tab, and back returns to Settings; More opens More. */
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

		app.tap("About");
		app.tap("Copyright Messages");
		assertTrue(app.describe(), app.foreground() instanceof SettingsCopyrightMessagesActivity);
		app.back();
		app.back();

		app.tap("More");
		assertTrue(app.describe(), app.foreground() instanceof SettingsMoreActivity);
		app.tap("Developer");
		assertTrue(app.describe(), app.foreground() instanceof SettingsDeveloperActivity);
	}
}
