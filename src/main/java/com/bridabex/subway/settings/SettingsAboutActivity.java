package com.bridabex.subway.settings;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.bridabex.subway.R;
import com.bridabex.subway.SubwayActivity;
import com.bridabex.subway.SubwayApplication;
import com.bridabex.subway.Utilities;
import com.bridabex.subway.service.Localizer;
import com.bridabex.subway.service.OrderStoreHelper;
import com.bridabex.subway.utility.Logger;

import java.util.Map;

/*
 * SettingsAboutActivity.java
 * Displays the About screen.
 */

public class SettingsAboutActivity extends SubwayActivity
{	
	// Interfaces.
	TabGroupActivity tabGroup = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.settings_about_view);
		Localizer.getInstance().translateIfNeeded(this);
		// The cast throws ClassCastException unless this screen is hosted by a TabGroupActivity,
		// and onCopyrightMessagesClick depends on tabGroup being set here.
		tabGroup = (TabGroupActivity) getParent();
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Underline the clickable items.
		TextView tvClick = (TextView) findViewById(R.id.settings_about_copyright_messages);
		// Concatenating the label turns any earlier Spanned text back into plain characters, so a
		// repeated resume wraps it once instead of nesting underlines; a '<' or '&' in a label
		// would be read as markup.
		tvClick.setText(Html.fromHtml("<u>" + tvClick.getText() + "</u>"));

		tvClick = (TextView) findViewById(R.id.settings_about_privacy_policy);
		tvClick.setText(Html.fromHtml("<u>" + tvClick.getText() + "</u>"));
		
		tvClick = (TextView) findViewById(R.id.settings_about_terms_of_use);
		tvClick.setText(Html.fromHtml("<u>" + tvClick.getText() + "</u>"));

		tvClick = (TextView) findViewById(R.id.settings_about_webpage);
		tvClick.setText(Html.fromHtml("<u>" + tvClick.getText() + "</u>"));

		// Set the app copyright.
		TextView appCopyright = (TextView) findViewById(R.id.settings_about_copyright_text);
		appCopyright.setText(Localizer.translate("Exclusive to California",
				"Exclusive to California\nCopyright\u00a9 2012\nExample Company\nAll Rights Reserved"));

		// Get the SIC data.
		Map<String, String> sicProps = OrderStoreHelper.getSicProperties();

		// Get the settings store, which holds the app id.
		SettingsStore itemLookup = SettingsStore.getInstance();

		// Set the store update date.
		String storeUpdate = sicProps.get("storeSicTime");
		TextView tvStoreUpdate = (TextView) findViewById(R.id.settings_about_store_update);
		// The pattern has three %s slots, filled in order with the store update time, the memory
		// figure and the disk figure.
		String storeSicString = Localizer.translate("Store Update: %s\\nCache: %s\\n%s", "Store Update: %s\\nCache: %s\\n%s");
		Utilities.getInstance();
		Map cacheStats = Utilities.getCacheStats();
		// If "storeSicTime" is missing from the map, storeUpdate is null and %s prints the text
		// null; the cache values likewise print null when absent.
		tvStoreUpdate.setText(String.format(storeSicString, storeUpdate,
				String.format(Localizer.translate("Mem: %s", "Mem: %s"), cacheStats.get("memoryCacheUsed")),
				String.format(Localizer.translate(" Disk: %s", " Disk: %s"), cacheStats.get("diskCacheUsed"))));

		// Set the app id.
		TextView tvId = (TextView) findViewById(R.id.settings_about_app_id);
		tvId.setText(itemLookup.getUniqueId());

		// Set the app version.
		Context appContext = SubwayApplication.getAppContext();
		// With version name 2.4 and version code 31 this gives "v2.4 (b31)".
		String versionInfo = String.format("v%s (b%s)",
				Utilities.getVersionName(appContext),
				Utilities.getVersionCode(appContext));
		TextView appVersion = (TextView) findViewById(R.id.settings_about_version);
		appVersion.setText(versionInfo);
	}

	public void onBackClick(View view)
	{
		// Only finishes this screen; no result is returned.
		finish();
	}

	// Handle clicks on Copyright Messages
	public void onCopyrightMessagesClick(View view)
	{
		Intent intent = new Intent(this, SettingsCopyrightMessagesActivity.class);
		// Launched through the tab group rather than startActivity, so the messages screen stays
		// inside the settings tab and its back handling.
		tabGroup.launchActivity("SettingsCopyrightMessagesActivity", intent);
	}
	
	// Handle clicks on the webpage link.
	public void onWebpageClick(View view) {
		Logger.logVerbose("onWebpageClick");
		// ACTION_VIEW with a web URI is handled by an outside app, and startActivity throws
		// ActivityNotFoundException when no installed app can view it.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("http://www.appmaker.example"));
		startActivity(intent);
	}
	
	// Handle clicks on Privacy Policy.
	public void onPrivacyPolicyClick(View view) {
		// Same outside hand-off as onWebpageClick, without the verbose log line.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("http://www.appmaker.example/privacypolicy.pdf"));
		startActivity(intent);
	}
	
	// Handle clicks on Terms of Use.
	public void onTermsOfUseClick(View view) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("http://www.appmaker.example/termsofuse.pdf"));
		startActivity(intent);
	}
}
