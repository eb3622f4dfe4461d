package com.bridabex.subway.service;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import com.bridabex.subway.entities.SpecialEntity;
import com.bridabex.subway.host.AppDriver;
import com.bridabex.subway.host.TestApp;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SpecialsTest {
	@Test
	public void theSpecialsTabShowsTheServersCurrentSpecialsAndRedeemsTheirCodes() throws Exception {
		AppDriver app = TestApp.start();
		ServiceApp.orderChips(app);

		// the server's specials for the store's menu that run today (not its ended spring deal)
		app.tab(3);
		List<String> titles = new ArrayList<String>();
		ListView list = (ListView) app.find("lvSpecials");
		for (int i = 0; i < list.getAdapter().getCount(); i++) titles.add(((SpecialEntity) list.getAdapter().getItem(i)).title);
		assertTrue(titles.toString(), titles.containsAll(java.util.Arrays.asList("$5 off $20", "10% off", "First order 15% off")));
		assertFalse(titles.toString(), titles.contains("Spring 2020 deal"));

		// redeeming a special's code: the server checks it against the order
		app.tap("$5 off $20");
		app.tap("specialDetailRedeemButton");
		assertTrue(app.describe(), app.describe().contains("The promo code SUB5OFF needs an order of at least $20.00."));
		app.tap("OK");
		app.back();
		app.tap("10% off");
		app.tap("specialDetailRedeemButton");
		assertTrue(app.describe(), app.describe().contains("SAVE10: 10% off your order ($0.13 off)."));
	}
}
