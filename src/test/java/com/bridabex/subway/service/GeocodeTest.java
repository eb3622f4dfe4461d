package com.bridabex.subway.service;

import static org.junit.Assert.assertEquals;

import com.bridabex.subway.host.AppDriver;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GeocodeTest {
	@Test
	public void theServerTurnsPositionsIntoAddressesAndBack() throws Exception {
		// the device on India St, San Diego
		AppDriver app = ServiceApp.startAt("32.7233", "-117.1686");
		ServiceApp.orderChips(app);
		app.tap("order_main_checkout");
		app.tap("checkout_continue");
		app.type("etSettingsCustomerFirst", "Pat");
		app.type("etSettingsCustomerLast", "Lee");
		app.type("etSettingsCustomerEmail", "pat.lee@example.com");
		app.type("etSettingsCustomerPhone", "6195550123");
		app.tap("btnCheckoutNext");
		app.tap("btnCheckoutTimeDelivery");

		// the delivery address of the current position: the nearest known address
		app.tap("Use Current Location");
		assertEquals(Arrays.asList("1640 India St", "San Diego", "CA", "92101"), address(app));

		// a typed address is placed, and the distance to the store (Gaslamp) follows
		app.type("settings_delivery_street", "1020 Garnet Ave");
		confirm(app, "92109");
		assertEquals("8.01 mi", ServiceApp.texts(app, "checkout_time_distance_store_value").get(0));

		// an address that can't be placed leaves it as it was
		app.type("settings_delivery_street", "9 Nowhere Rd");
		confirm(app, "00000");
		assertEquals("8.01 mi", ServiceApp.texts(app, "checkout_time_distance_store_value").get(0));
	}

	private static java.util.List<String> address(AppDriver app) {
		return Arrays.asList(ServiceApp.texts(app, "settings_delivery_street").get(0), ServiceApp.texts(app, "settings_delivery_city").get(0),
				ServiceApp.texts(app, "settings_delivery_state").get(0), ServiceApp.texts(app, "settings_delivery_zip").get(0));
	}

	/** Types the zip code and presses the keyboard's action key. */
	private static void confirm(AppDriver app, String zip) {
		app.type("settings_delivery_zip", zip);
		app.enter("settings_delivery_zip");
	}
}
