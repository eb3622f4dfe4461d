package com.bridabex.subway.service;

import static org.junit.Assert.assertEquals;

import com.bridabex.subway.host.AppDriver;
import com.bridabex.subway.myorder.OrderApp;
import com.bridabex.subway.host.TestApp;
import java.util.Arrays;
import java.util.Collections;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PastOrdersTest {
	@Test
	public void aCustomersPastOrdersComeFromTheServerWhileSignedIn() throws Exception {
		AppDriver app = TestApp.start();
		app.tab(1);
		app.tap("Past Orders");
		assertEquals(Collections.emptyList(), ServiceApp.texts(app, "tvPastOrdersOrderNumber"));

		// signing in brings the customer's orders from the server
		OrderApp.signIn(app);
		app.tab(1);
		assertEquals(Arrays.asList("Order # 1001-00417"), ServiceApp.texts(app, "tvPastOrdersOrderNumber"));
		assertEquals(Arrays.asList("$3.57"), ServiceApp.texts(app, "tvPrice"));
		app.find("Drinks & Sides");
		app.tap("Add to Order").find("Fountain Drink - Cola");

		// signing out removes them from the device
		app.tab(4);
		app.tap("checkout_sign_out");
		app.tab(1);
		assertEquals(Collections.emptyList(), ServiceApp.texts(app, "tvPastOrdersOrderNumber"));
	}
}
