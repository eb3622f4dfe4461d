/*
 * Runs one test across the More screen, checking each action by what it stores or by the intent
 * the app sends out. Before More is reopened, the test writes a 1 MB file into the image and audio
 * cache directories and stores a completed order, so the disk labels and clear buttons have
 * something to measure and remove. Steps depend on earlier ones: the reopened screen shows the
 * store source saved on close, and the Developer check comes last because it changes a static
 * flag.
 */
package com.bridabex.subway.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import com.bridabex.subway.R;
import com.bridabex.subway.SubwayApplication;
import com.bridabex.subway.dao.OrderEntityDao;
import com.bridabex.subway.dao.SettingsDao;
import com.bridabex.subway.entities.OrderEntity;
import com.bridabex.subway.host.AppDriver;
import com.bridabex.subway.ordering.SessionManager;
import com.bridabex.subway.twitter.TwitterActivity;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Job 20, Settings → More (SettingsMoreActivity): the store for a new order is saved in the settings row;
 * the image, past-order and audio caches clear; feedback opens an e-mail, rating the market, Twitter its
 * screen; Developer shows only in a debuggable build (switches and language: LanguageChangeTest).
 */
@RunWith(RobolectricTestRunner.class)
public class MoreActionsTest {
	@Test
	public void moreScreenActions() throws Exception {
		AppDriver app = SettingsApp.start();
		app.tap("More");

		// the store source is kept in the session at once and written when More closes
		app.tap("Store for New Order");
		app.tap("From Settings");
		assertEquals(0, LegacySettings.getStoreSourceForNewOrder());
		File cache = RuntimeEnvironment.getApplication().getCacheDir();
		File image = new File(cache, "picasso-cache/img1"), audio = new File(cache, "AudioCache/greeting.mp3");
		image.getParentFile().mkdirs();
		// 1 << 20 is 1,048,576 bytes, one megabyte, which the Disk labels show as "1.00 MB" with
		// two decimals.
		Files.write(image.toPath(), new byte[1 << 20]);
		Files.write(audio.toPath(), new byte[1 << 20]);
		// A COMPLETE order keyed PAST-1 gives Clear Past Orders a row to delete, while the order
		// keyed CURRENT must survive the clear (checked below).
		OrderEntity past = new OrderEntity();
		past.key = "PAST-1";
		past.status = "COMPLETE";
		past.store = SessionManager.getCurrentStore();
		new OrderEntityDao().insert(past);
		app.back();
		assertEquals(0, new SettingsDao().findByKey("Settings0").storeSourceForNewOrder);

		app.tap("More");
		TextView source = ((View) app.find("Store for New Order").getParent()).findViewById(R.id.tvSettingsListViewRowDescription);
		assertEquals("From Settings", source.getText().toString());
		// The expected label text begins with a CR LF pair before the size.
		assertEquals("\r\nDisk: 1.00 MB", app.text("tvSettingsMoreDisk"));
		assertEquals("\r\nDisk: 1.00 MB", app.text("settings_more_audio_cache_info_text"));
		app.tap("settings_more_clear_cache_button");
		assertFalse(image.exists());
		assertEquals("\r\nDisk: 0.00 MB", app.text("tvSettingsMoreDisk"));
		app.tap("Clear Past Orders");
		assertEquals(0, new OrderEntityDao().getPastOrders().size());
		assertTrue(new OrderEntityDao().getOrderByKey("CURRENT") != null);
		app.tap("settings_more_clear_audio_cache_button");
		assertFalse(audio.exists());
		assertEquals("\r\nDisk: 0.00 MB", app.text("settings_more_audio_cache_info_text"));

		app.tap("Report Feedback or Problem");
		// The last entry in leftApp is the intent the app handed out most recently.
		Intent chooser = app.leftApp.get(app.leftApp.size() - 1);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] {"support@company.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("appVersion:"));

		app.tap("Rate This App Now!");
		app.tap("Rate It Now");
		assertEquals("market://details?id=com.bridabex.subway", app.leftApp.get(app.leftApp.size() - 1).getDataString());
		// Choosing Rate It Now leaves no dialog open.
		assertTrue(app.dialog() == null);

		app.tap("Follow Us on Twitter");
		assertTrue(app.describe(), app.foreground() instanceof TwitterActivity);
		app.back();
		assertTrue(app.describe(), app.foreground() instanceof SettingsMoreActivity);

		// the manifest's build is debuggable; a release build hides Developer
		assertTrue(SubwayApplication.debuggable);
		assertEquals(View.VISIBLE, app.find("btnSettingsViewAdvanced").getVisibility());
		// More is closed and reopened so that a new screen is built with the flag false.
		SubwayApplication.debuggable = false;
		app.back();
		app.tap("More");
		assertEquals(View.GONE, app.foreground().findViewById(R.id.btnSettingsViewAdvanced).getVisibility());
	}
}
