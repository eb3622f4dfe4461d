/*
 * Builds and refreshes the Settings tab's main list of rows and routes taps on them to
 * sub-screens. onCreate creates one SettingsItem per row from the session settings. refresh
 * inflates a fresh view for each item and links item and view both ways. onResume reloads the
 * settings and rewrites each row's text by matching the item's title, so refresh has to run first:
 * the rewrite reaches views through settingsItem.layout. Taps read the item back from the view's
 * tag and push the matching screen onto the parent tab group.
 */
package com.bridabex.subway.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bridabex.subway.R;
import com.bridabex.subway.SubwayActivity;
import com.bridabex.subway.SubwayApplication;
import com.bridabex.subway.Utilities;
import com.bridabex.subway.checkout.CheckoutActivity;
import com.bridabex.subway.checkout.CustomerInfoActivity;
import com.bridabex.subway.checkout.TimeActivity;
import com.bridabex.subway.entities.SettingsEntity;
import com.bridabex.subway.entities.StoreDropOffLocationEntity;
import com.bridabex.subway.locator.LocatorActivity;
import com.bridabex.subway.ordering.ApptWindow;
import com.bridabex.subway.ordering.SessionManager;
import com.bridabex.subway.service.Localizer;
import com.bridabex.subway.utility.OrderHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/*
 * SettingsActivity.java
 * Displays the Settings screen.
 */

public class SettingsActivity extends SubwayActivity
{
	/**
	 * Obtained in onCreate and used by refresh to inflate each row, so refresh cannot run before
	 * onCreate.
	 */
	private LayoutInflater inflater = null;

	/**
	 * Order in this list is display order; onCreate fills it once and later code only reads it.
	 */
	private List<SettingsItem> rows;

	// Interfaces.
	private TabGroupActivity tabGroup = null;

	// The current user settings.
	private SettingsEntity settings;

	// Labels for Settings menu.
	private static final String aboutLabel = Localizer.translate("About", "About");
	/**
	 * These labels are translated once, when the class is initialised. The row titles and the
	 * matching in onResume and onRowClick all compare against these same strings, so they stay
	 * consistent with each other.
	 */
	private static final String storeLabel = Localizer.translate("Store", "Store");
	private static final String accountLabel = Localizer.translate("Account", "Account");
	private static final String customerLabel = Localizer.translate("Customer", "Customer");
	private static final String deliveryLabel = Localizer.translate("Delivery", "Delivery");
	private static final String pickupLabel = Localizer.translate("Pickup", "Pickup");
	private static final String dropOffLabel = Localizer.translate("Drop-Off", "Drop-Off");
	private static final String paymentTypeLabel = Localizer.translate("Payment Type", "Payment Type");

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.settings_view);
		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// Translate "More" button
		((Button)findViewById(R.id.settings_view_more_button)).setText(Localizer.translate("More", "More"));
		
		// Read into a local here only for the initial subtitles; the settings field itself is
		// loaded in onResume.
		SettingsEntity settings = SessionManager.getSettings();
		tabGroup = (TabGroupActivity) getParent();
		rows = new ArrayList<SettingsItem>();

		Utilities.getInstance();
		// Set the About line.
		String aboutString = SubwayApplication.getAppResources().getString(R.string.app_name) + " v%s (build %s)";
		Map<String, String> appMap = Utilities.getVersionInfo((Context) SettingsActivity.this);
		String aboutPlatform = String.format(aboutString, appMap.get("versionName"),
				appMap.get("versionCode"));
		
		SettingsItem about = new SettingsItem(aboutLabel, aboutPlatform);
		SettingsItem account = new SettingsItem(accountLabel, settings.customerEmail);
		// A null first or last name is concatenated as the text null.
		SettingsItem customer = new SettingsItem(customerLabel, settings.customerFirstName + " "
				+ settings.customerLastName);
		SettingsItem store = new SettingsItem(storeLabel, settings.store.name);
		// Starts with an empty subtitle; onResume fills both its shown title and its subtitle from
		// the shipping method.
		SettingsItem method = new SettingsItem(deliveryLabel, "");
		SettingsItem payment = new SettingsItem(paymentTypeLabel, settings.paymentMethod);
		
		// The adds set the display order, which puts the About row at index 0, the row that
		// refresh shows unwrapped with a bold subtitle.
		rows.add(about);
		rows.add(account);
		rows.add(customer);
		rows.add(store);
		rows.add(method);
		rows.add(payment);
	}

	private void refresh()
	{
	    ViewGroup llSettingsTable = (ViewGroup)findViewById(R.id.llSettingsTable);
	    // Clearing first keeps each resume from appending a second copy of every row.
	    llSettingsTable.removeAllViews();

	    final int rowCount = rows.size();
	    
		for (int row = 0; row < rows.size(); row++)
		{
			// Create the list item view.
			RelativeLayout listEntry = (RelativeLayout) inflater.inflate(R.layout.settings_listview_row, null);
			SettingsItem settingsItem = rows.get(row);
		    // Each item keeps its latest view so onResume can reach the row's text views, and the
		    // tag lets onRowClick get from the tapped view back to the item.
		    settingsItem.layout = listEntry;
		    listEntry.setTag(settingsItem);

		    final TextView tvSettingsListViewRowName = (TextView) listEntry.findViewById(R.id.tvSettingsListViewRowName);
		    final TextView tvSettingsListViewRowDescription = (TextView) listEntry.findViewById(R.id.tvSettingsListViewRowDescription);
		    
		    // Passing the index and the total count lets the background depend on where the row
		    // sits in the list.
		    RowBackgrounds.applyRowBackground(listEntry, row, rowCount);

			// Every row after About gets its title and subtitle wrapped in a font-colour tag; only
			// About shows plain text with a bold subtitle.
			if (row > 0)
			{
				tvSettingsListViewRowName.setText(Html
						.fromHtml("<font color=\"#00000000\">"
								+ settingsItem.title + "</font>"));
				tvSettingsListViewRowDescription.setText(Html
						.fromHtml("<font color=\"#00000000\">" + settingsItem.subtitle
								+ "</font>"));
			}
			else
			{
				tvSettingsListViewRowName.setText(settingsItem.title);
				tvSettingsListViewRowDescription.setText(settingsItem.subtitle);
				tvSettingsListViewRowDescription.setTypeface(SubwayApplication.getBoldTypeface());
			}

			llSettingsTable.addView(listEntry);
	        // The row was inflated without a parent, so these are the params addView created. The
	        // cast needs llSettingsTable to produce LinearLayout params, and the margins are in
	        // pixels.
	        LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) listEntry.getLayoutParams();
	        p.setMargins(10, 0, 10, 0);
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Runs first so every item's layout points at the newly inflated view before the loop
		// below edits it.
		refresh();
		
		// Reloaded on each resume, so changes made in sub-screens show when the user comes back.
		settings = SessionManager.getSettings();

		// Load the store details.
		for (SettingsItem settingsItem : rows) {
			TextView tvSettingsListViewRowName = (TextView) settingsItem.layout.findViewById(R.id.tvSettingsListViewRowName);
			TextView tvSettingsListViewRowDescription = (TextView) settingsItem.layout.findViewById(R.id.tvSettingsListViewRowDescription);
			
			// Load the store details.
			if (settingsItem.title.equals(storeLabel))
			{
				// With no store, the description keeps what refresh set from the item's subtitle.
				if (settings.store != null)
				{
					tvSettingsListViewRowDescription.setText(Html.fromHtml("<font color=\"#00000000\">" + OrderHelper.getStoreName(settings.store) + "</font>"));
				}
			}
			// Load the shipping method details.
			else if (settingsItem.title.equals(deliveryLabel) || settingsItem.title.equals(pickupLabel) || settingsItem.title.equals(dropOffLabel))
			{
				// The shown title becomes the shipping method name, while settingsItem.title keeps
				// deliveryLabel.
				tvSettingsListViewRowName.setText(Html.fromHtml("<font color=\"#00000000\">" + OrderHelper.getShippingMethodName(settings) + "</font>"));
	
				StringBuilder sb = new StringBuilder();
				StoreDropOffLocationEntity dropOffLocation;
				String shippingAddressString = "";
				// Pickup gets fixed text, delivery gets the formatted address and drop-off gets
				// the location; any other code leaves the description empty.
				switch (settings.shippingMethodCode())
				{
				case SWShippingMethodPickUp:
					shippingAddressString = Localizer.translate("(at selected store)",
							"(at selected store)");
					break;
				case SWShippingMethodDelivery:
					shippingAddressString = OrderHelper.getDeliveryAddress(settings, true);
					break;
				case SWShippingMethodDropOff:
					dropOffLocation = settings.dropOffLocation();
					if (dropOffLocation == null) {
						shippingAddressString = Localizer.translate("(at selected location)",
								"(at selected location)");
					} else if (dropOffLocation != null) {
						// A drop-off time of 0 counts as none chosen, so only the name is shown.
						// For a location named Lobby and a time formatted as 9:30 AM, the
						// untranslated pattern gives "Lobby at 9:30 AM".
						if (settings.dropOffTime != 0) {
							shippingAddressString = String.format(
									Localizer.translate("%s at %s", "%s at %s"),
									dropOffLocation.name, ApptWindow.formatTime12h(settings.dropOffTime));
						}
						else {
							shippingAddressString = dropOffLocation.name;
						}
					}
					break;
				default:
					break;
				}
				sb.append(shippingAddressString);
	
				tvSettingsListViewRowDescription.setText(Html.fromHtml("<font color=\"#00000000\">" + sb.toString() + "</font>"));
			}
			// Load the customer details.
			else if (settingsItem.title.equals(customerLabel))
			{
				tvSettingsListViewRowDescription.setText(Html.fromHtml("<font color=\"#00000000\">"
						+ settings.customerFirstName + " " + settings.customerLastName + "</font>"));
			}
			// Load the payment type label.
			else if (settingsItem.title.equals(paymentTypeLabel))
			{
				// The payment row shows the name OrderHelper derives from the whole settings
				// object, not the raw paymentMethod used as its first subtitle.
				tvSettingsListViewRowDescription.setText(Html.fromHtml("<font color=\"#00000000\">"
						+ OrderHelper.getPaymentMethodName(settings) + "</font>"));
			}
			// Load the account label.
			else if (settingsItem.title.equals(accountLabel))
			{
				tvSettingsListViewRowDescription.setText(Html.fromHtml("<font color=\"#00000000\">"
						+ settings.customerEmail + "</font>"));
			}
		}
	}

	// Handle clicks on the More button.
	public void onMoreClick(View view)
	{
		Intent intent = new Intent(SettingsActivity.this,
				SettingsMoreActivity.class);
		// Pushed onto the parent tab group under the key SettingsMoreActivity, so the screen stays
		// inside the settings tab.
		tabGroup.launchActivity("SettingsMoreActivity", intent);
	}

	// Handle clicks on a settings row.
	public void onRowClick(View view)
	{
		// The tag was set to the row's item in refresh. The title then picks the target screen,
		// and a title with no branch does nothing.
		SettingsItem settingsItem = (SettingsItem)view.getTag();
		
		// Load the about activity when about label is clicked.
		if (settingsItem.title.equals(aboutLabel))
		{
			Intent intent = new Intent(this, SettingsAboutActivity.class);
			tabGroup.launchActivity("SettingsAboutActivity", intent);
		}
		// Load the checkout activity when account label is clicked.
		else if (settingsItem.title.equals(accountLabel))
		{
			Intent intent = new Intent(this, CheckoutActivity.class);
			// FromSettings marks the launch as coming from this list; the About and payment type
			// screens are launched without it.
			intent.putExtra("FromSettings", true);
			tabGroup.launchActivity("CheckoutActivity", intent);
		}
		// Load the customer info activity when customer label is clicked.
		else if (settingsItem.title.equals(customerLabel))
		{
			Intent intent = new Intent(this, CustomerInfoActivity.class);
			intent.putExtra("FromSettings", true);
			tabGroup.launchActivity("CustomerInfoActivity", intent);
		}
		// Load the locator activity when store label or address is clicked.
		else if (settingsItem.title.equals(storeLabel))
		{
			Intent intent = new Intent(this, LocatorActivity.class);
			intent.putExtra("FromSettings", true);
			tabGroup.launchActivity("LocatorActivity", intent);
		}
		// Load the time activity when delivery or pick up label or address
		// is clicked.
		else if (settingsItem.title.equals(deliveryLabel)
				|| settingsItem.title.equals(pickupLabel))
		{
			// Both the delivery and pickup titles lead to the time screen; the drop-off title has
			// no branch here.
			Intent intent = new Intent(this, TimeActivity.class);
			intent.putExtra("FromSettings", true);
			tabGroup.launchActivity("TimeActivity", intent);
		}
		// Load the payment type activity when payment type label is clicked.
		else if (settingsItem.title.equals(paymentTypeLabel))
		{
			Intent intent = new Intent(this, PaymentTypeActivity.class);
			tabGroup.launchActivity("PaymentTypeActivity", intent);
		}
	}
}
