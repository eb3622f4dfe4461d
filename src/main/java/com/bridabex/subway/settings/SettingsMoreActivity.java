/*
 * Builds the settings screen as a list of rows from ChoiceOption entries, each plain, checkbox or
 * choice, and dispatches taps by comparing the option title with the static translated labels.
 * onCreate creates the row list once; onResume inflates the layout and one view per row, then
 * bindRowState fills each row from LegacySettings or SettingsStore. Checkbox and choice edits
 * write into the SettingsEntity and set settingsChanged, and onBackPressed saves that entity,
 * hands it to SessionManager and starts SettingsMoreHandler before finishing. Language changes and
 * resets go through callbacks that restart the app.
 */
package com.bridabex.subway.settings;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bridabex.subway.AppRater;
import com.bridabex.subway.R;
import com.bridabex.subway.SubwayActivity;
import com.bridabex.subway.SubwayApplication;
import com.bridabex.subway.dao.SettingsDao;
import com.bridabex.subway.entities.SettingsEntity;
import com.bridabex.subway.ordering.SessionManager;
import com.bridabex.subway.service.AudioCacheManager;
import com.bridabex.subway.service.EntityService;
import com.bridabex.subway.service.Localizer;
import com.bridabex.subway.Utilities;
import com.bridabex.subway.twitter.TwitterActivity;
import com.bridabex.subway.utility.Logger;
import com.bridabex.subway.utility.OptionDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SettingsMoreActivity extends SubwayActivity{

	/**
	 * Labels are translated once, when the class loads, and rows are matched by comparing titles
	 * with these constants, so every label must stay distinct.
	 */
	private static final String twitterLabel = Localizer.translate("Follow Us on Twitter", "Follow Us on Twitter");
	private static final String rateAppLabel = Localizer.translate("Rate This App Now!", "Rate This App Now!");
	private static final String feedbackLabel = Localizer.translate("Report Feedback or Problem", "Report Feedback or Problem");
	private static final String disableSoundsLabel = Localizer.translate("Disable sounds", "Disable sounds");
	private static final String disableAutoScrollLabel = Localizer.translate("Disable auto-scroll", "Disable auto-scroll");
	private static final String disableAutoHelpLabel = Localizer.translate("Disable auto-help", "Disable auto-help");
	/**
	 * Package-private because StoreSourceOptionCallback passes it to bindRowState.
	 */
	static final String storeForNewOrderLabel = Localizer.translate("Store for New Order", "Store for New Order");
	private static final String bumpLabel = Localizer.translate("Bump", "Bump");
	private static final String disableSicWarningLabel = Localizer.translate("Disable SIC Warning", "Disable SIC Warning");
	private static final String languageLabel = Localizer.translate("Language", "Language");

	/**
	 * These two sit at indexes 0 and 1 of the store options, matching storeSourceForNewOrder
	 * values 0 and 1 in bindRowState and StoreSourceOptionCallback.
	 */
	private static final String fromSettingsLabel = Localizer.translate("From Settings", "From Settings");
	private static final String fromLastOrderLabel = Localizer.translate("From Last Order", "From Last Order");
	private Button advancedButton;
	private TextView audioInfoText;

	private TabGroupActivity tabGroup = null;

	private LayoutInflater inflater = null;
	private Utilities subwayUtils = null;
	/**
	 * Built once in onCreate and reused on every resume, so changes to an option's arrays persist
	 * across resumes.
	 */
	private List<ChoiceOption> rows = null;
	
	/**
	 * Package-private so StoreSourceOptionCallback can edit the settings and raise
	 * settingsChanged.
	 */
	SettingsEntity settings = null;
	SettingsStore prefs = null;
	/**
	 * Never reset once true, so every later checkbox click saves the settings again, and back
	 * press saves them too.
	 */
	boolean settingsChanged = false;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Assumes the activity is hosted by a TabGroupActivity; the cast fails otherwise.
		this.tabGroup = (TabGroupActivity) this.getParent();
		
		this.inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		this.subwayUtils = Utilities.getInstance();
		this.settings = SessionManager.getSettings();
		prefs = SettingsStore.getInstance();
		this.rows = new ArrayList<>();
		
		String[] storeForNewOrderOptions = new String[] {
				fromSettingsLabel,
				fromLastOrderLabel
		};
		
		// Labels and codes pair by index: (Device Setting) with the empty code, English with en,
		// and so on; bindRowState maps the codes back to these same strings.
		String[] languageOptions = new String[]
		{
				"(Device Setting)",
				"English",
				"Español",
				"Français"
		};
		String[] languageOptionValues = new String[]
		{
				"",
				"en",
				"es",
				"fr",
		};
		
		ChoiceOption headerRow1 = new ChoiceOption(twitterLabel, RowType.PLAIN);
		ChoiceOption headerRow2 = new ChoiceOption(rateAppLabel, RowType.PLAIN);
		ChoiceOption headerRow3 = new ChoiceOption(feedbackLabel, RowType.PLAIN);
		ChoiceOption plainOption1 = new ChoiceOption(disableSoundsLabel, RowType.CHECKBOX);
		ChoiceOption plainOption2 = new ChoiceOption(disableAutoScrollLabel, RowType.CHECKBOX);
		ChoiceOption plainOption3 = new ChoiceOption(disableAutoHelpLabel, RowType.CHECKBOX);
		ChoiceOption storeForNewOrderOption = new ChoiceOption(storeForNewOrderLabel, RowType.CHOICE, storeForNewOrderOptions, null);
		ChoiceOption plainOption4 = new ChoiceOption(bumpLabel, RowType.CHECKBOX);
		ChoiceOption plainOption5 = new ChoiceOption(disableSicWarningLabel, RowType.CHECKBOX);
		ChoiceOption plainOption6 = new ChoiceOption(languageLabel, RowType.CHOICE, languageOptions, languageOptionValues);

		// Insertion order is display order; RowBackgrounds is given each row's index and the total
		// count.
		rows.add(headerRow1);
		rows.add(headerRow2);
		rows.add(headerRow3);
		rows.add(plainOption1);
		rows.add(plainOption2);
		rows.add(plainOption3);
		rows.add(storeForNewOrderOption);
		rows.add(plainOption4);
		rows.add(plainOption5);
		rows.add(plainOption6);
	}
	
	@Override
	public void onResume() {
		// Setting the layout on each resume gives a fresh table, so the rows added below do not
		// pile onto those of the previous resume.
		setContentView(R.layout.settings_more_view);
		super.onResume();
		
		this.advancedButton = (Button) findViewById(R.id.btnSettingsViewAdvanced);
		// The developer button shows only in debuggable builds; onDeveloperClick checks the same
		// flag.
		if (SubwayApplication.debuggable) {
			advancedButton.setVisibility(View.VISIBLE);
		} else {
			advancedButton.setVisibility(View.GONE);
		}
		
		final TextView resetText = (TextView)findViewById(R.id.settings_more_reset_to_defaults);
		final Button resetButton = (Button)findViewById(R.id.settings_more_reset_to_defaults_button);
		final TextView imageText = (TextView)findViewById(R.id.tvImageCache);
		final Button clearImageButton = (Button)findViewById(R.id.settings_more_clear_cache_button);
		final TextView pastOrdersText = (TextView)findViewById(R.id.settings_more_past_orders_text);
		final Button pastOrdersButton = (Button)findViewById(R.id.settings_more_clear_past_orders_button);
		final TextView audioCacheText = (TextView)findViewById(R.id.settings_more_audio_cache_text);
		final Button audioCacheButton = (Button)findViewById(R.id.settings_more_clear_audio_cache_button);
		audioInfoText = (TextView)findViewById(R.id.settings_more_audio_cache_info_text);
		
		resetText.setText(Localizer.translate("Reset to Default Settings", "Reset to Default Settings"));
		resetButton.setText(Localizer.translate("Reset", "Reset"));
		imageText.setText(Localizer.translate("Image Cache", "Image Cache"));
		clearImageButton.setText(Localizer.translate("Clear Cache", "Clear Cache"));
		pastOrdersText.setText(Localizer.translate("Past Orders", "Past Orders"));
		pastOrdersButton.setText(Localizer.translate("Clear Past Orders", "Clear Past Orders"));
		audioCacheText.setText(Localizer.translate("Audio Cache", "Audio Cache"));
		audioCacheButton.setText(Localizer.translate("Clear Cache", "Clear Cache"));
		advancedButton.setText(Localizer.translate("Developer", "Developer"));
		
		
		final List<ChoiceOption> listItems = rows;
		final ViewGroup parent = (ViewGroup) findViewById(R.id.llSettingsMoreTable);

		int paddingx = 10;

		for (int n = 0; n < listItems.size(); n++) {
			final ChoiceOption item = listItems.get(n);
			// Inflated without a root, so the row gets layout params only once it is added to the
			// parent below.
			final RelativeLayout inflatedLayout = (RelativeLayout) this.inflater.inflate(R.layout.settings_more_view_row, null);
			// The row carries its ChoiceOption so onRowClick can tell which row was tapped.
			inflatedLayout.setTag(item);
			final TextView tvName = (TextView) inflatedLayout.findViewById(R.id.tvSettingsListViewRowName);
			final TextView tvDescription = (TextView) inflatedLayout.findViewById(R.id.tvSettingsListViewRowDescription);
			final ImageView ivDisclosureArrow = (ImageView) inflatedLayout.findViewById(R.id.ivSettingsListViewRowDisclosureArrow);
			final CheckBox cbCheck = (CheckBox) inflatedLayout.findViewById(R.id.cbSettingsListViewRowCheck);
			RowBackgrounds.applyRowBackground(inflatedLayout, n, listItems.size());

			String styledText = "<font color=\"#00000000\">" + item.title + "</font>";
			tvName.setText(Html.fromHtml(styledText));
			
			if ((item.position == RowType.CHOICE)) 
			{
				tvDescription.setVisibility(View.VISIBLE);
				
				// The first dialog entry becomes the device language, e.g. "Device Setting
				// (English)"; the row text itself still comes from bindRowState.
				if (item.title.equals(languageLabel))
				{
					Locale current = Locale.getDefault();
					String deviceLanguage = current.getDisplayLanguage();
					String deviceSetting = String.format("%s (%s)", Localizer.translate("Device Setting", "Device Setting"), deviceLanguage);
					ChoiceOption option = (ChoiceOption)inflatedLayout.getTag();
					option.values[0] = deviceSetting;
				}
				bindRowState(item.title, tvDescription);
			}

			if (item.position == RowType.CHECKBOX) 
			{
				cbCheck.setVisibility(View.VISIBLE);
				// The checkbox carries the option too, because onCheckBoxClick receives the
				// checkbox, not the row.
				cbCheck.setTag(item);
				ivDisclosureArrow.setVisibility(View.INVISIBLE);
				// Making the row itself unclickable leaves taps on checkbox rows to the checkbox.
				inflatedLayout.setClickable(false);
				bindRowState(item.title, cbCheck);
			}


			parent.addView(inflatedLayout);
			// Margins are set after addView because the params exist only then; 10 dip becomes 20
			// px on a screen of density 2.0.
			LinearLayout.LayoutParams loap = (LinearLayout.LayoutParams) inflatedLayout.getLayoutParams();

			int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, paddingx, this.getResources().getDisplayMetrics());

			loap.setMargins(px, 0, px, 0);
		}
		
		updateDiskUsage();
		updateAudioCacheInfo();
	}
	
	private void updateDiskUsage()
	{
		// Reads the diskCacheUsed entry of the cache stats and shows it as a disk size line.
		TextView tvDisk = (TextView)findViewById(R.id.tvSettingsMoreDisk);
		String diskSize = (String) Utilities.getInstance().getCacheStats().get("diskCacheUsed");
		tvDisk.setText(String.format(Localizer.translate("{return}Disk: %s", "\nDisk: %s"), diskSize));
	}

	/**
	 * Fills a row's view from stored settings, matching by title. The Disable sounds, auto-help
	 * and auto-scroll boxes are checked when the feature is off, Disable SIC Warning mirrors its
	 * flag directly, and Bump is only disabled. The view must be the CheckBox or TextView that
	 * suits the row, or the cast fails.
	 */
	final void bindRowState(String itemTitle, View v) {
		if (itemTitle.equals(SettingsMoreActivity.disableSoundsLabel))
			((CheckBox) v).setChecked(!LegacySettings.isSoundsEnabled());			
		else if (itemTitle.equals(SettingsMoreActivity.disableAutoHelpLabel))
			((CheckBox) v).setChecked(!LegacySettings.isAutoHelp());
		else if (itemTitle.equals(SettingsMoreActivity.disableAutoScrollLabel))
			((CheckBox) v).setChecked(!LegacySettings.isAutoScroll());
		else if (itemTitle.equals(SettingsMoreActivity.bumpLabel))
		{
			((CheckBox) v).setEnabled(false);
		}
		else if (itemTitle.equals(SettingsMoreActivity.disableSicWarningLabel))
			((CheckBox)v).setChecked(prefs.isDisableSicWarning());
		else if (itemTitle.equals(SettingsMoreActivity.storeForNewOrderLabel))
		{
			TextView tv = (TextView)v;
			String value = "";
			// Source 0 shows From Settings, 1 shows From Last Order, and any other value an empty
			// text.
			switch(LegacySettings.getStoreSourceForNewOrder())
			{
			case 0:
				value = fromSettingsLabel;
				break;
			case 1:
				value = fromLastOrderLabel;
				break;
			}

			tv.setText(value);
		}
		else if(itemTitle.equals(SettingsMoreActivity.languageLabel))
		{
			TextView tv = (TextView)v;
			String value = prefs.getLanguageCode();

			String text = "";
			
			// Unknown codes leave the text empty; e.g. "es" shows Español.
			if(value.equals(""))
				text = "(Device Setting)";
			else if(value.equals("en"))
				text = "English";
			else if(value.equals("es"))
				text = "Español";
			else if(value.equals("fr"))
				text = "Français";
			
			tv.setText(text);
		}
			
	}



	/**
	 * Dispatches a row tap by the ChoiceOption tag on the row set in onResume. Titles without a
	 * branch here, such as the checkbox rows, do nothing.
	 */
	public void onRowClick(View view) {
		Logger.logVerbose("onRowClick event triggered");
		
		ChoiceOption option = (ChoiceOption)view.getTag();

		if (option.title.equals(SettingsMoreActivity.storeForNewOrderLabel))
		{
			final TextView tv = (TextView)view.findViewById(R.id.tvSettingsListViewRowDescription);
			// The dialog lists option.values; StoreSourceOptionCallback applies the chosen index.
			OptionDialog.showOptionDialog(this, option.title, Localizer.translate("Cancel", "Cancel"), option.values, new StoreSourceOptionCallback(this, tv));
		}
		else if (option.title.equals(SettingsMoreActivity.languageLabel))
		{
			final TextView tv = (TextView)view.findViewById(R.id.tvSettingsListViewRowDescription);
			// LanguageOptionCallback stores the code at the chosen index and restarts the app.
			OptionDialog.showOptionDialog(this, option.title, Localizer.translate("Cancel", "Cancel"), option.values, new LanguageOptionCallback(this, option, tv));
		}
		else if (option.title.equals(SettingsMoreActivity.feedbackLabel))
		{
			Utilities.getInstance().sendFeedbackEmail(this);
		}
		else if (option.title.equals(SettingsMoreActivity.rateAppLabel))
		{	
			// The rating dialog is shown on the hosting tab group.
			AppRater.showRatingDialog(this.getParent(), null, this);
		}
		else if (option.title.equals(SettingsMoreActivity.twitterLabel))
		{
			Intent i = new Intent(getApplicationContext(), TwitterActivity.class);
			// Opening through the tab group adds TwitterActivity to its history, so going back
			// returns here.
			tabGroup.launchActivity("TwitterActivity", i);
		}
	}


	public void onClearPastOrdersClick(View view) {
		EntityService.getInstance().deleteOldOrders();
	}
	
	/**
	 * Clears the audio cache, refreshes its info line, and also clears the image cache.
	 */
	public void clearAudioCache(View view)
	{
		AudioCacheManager.getInstance().clearCache();
		AudioCacheManager.getInstance();
		updateAudioCacheInfo();
		Utilities.clearImageCache();
	}
	
	private void updateAudioCacheInfo()
	{
		Logger.logVerbose("audioMemoryCacheSize");
		AudioCacheManager.getInstance();
		Logger.logVerbose("audioDiskCacheSize");
		
		// A null size leaves the info line empty.
		Long size = AudioCacheManager.getInstance().getCacheSize();
		
		String audioCacheInfoText = "";
		if (size != null)
		{
			audioCacheInfoText += String.format(Localizer.translate("{return}Disk: %s", "{return}Disk: %s"), Utilities.formatMegabytes(size));
		}
		audioInfoText.setText(audioCacheInfoText);
	}
	
	public void onDeveloperClick(View view) {
		if (SubwayApplication.debuggable) {
			// Checked again so the developer screen opens only in debuggable builds, even if the
			// handler is reached with the button hidden.
			Intent i = new Intent (this, SettingsDeveloperActivity.class);
			tabGroup.launchActivity("SettingsDeveloperActivity", i);
	    }
	}


	
	public void onClearCacheClick(View view) {
		Logger.logVerbose("onClearCacheClick");
		Utilities.clearImageCache();
		updateDiskUsage();
	}

	/**
	 * Toggles apply to the SettingsEntity with the inverted meaning of the Disable labels, e.g.
	 * checking Disable sounds sets sounds to false. Disable SIC Warning goes to SettingsStore
	 * instead and does not itself raise settingsChanged.
	 */
	public void onCheckBoxClick(View view)
	{
		ChoiceOption option = (ChoiceOption)view.getTag();

		CheckBox checkBox = (CheckBox)view;

		if (option.title.equals(SettingsMoreActivity.disableSoundsLabel))
		{
			settings.sounds = !checkBox.isChecked();
			settingsChanged = true;		
		}
		
		else if (option.title.equals(SettingsMoreActivity.disableAutoHelpLabel)) 
		{			
			settings.autoHelp = !checkBox.isChecked();
			settingsChanged = true;		
		}
		else if (option.title.equals(SettingsMoreActivity.disableAutoScrollLabel)) 
		{				
			settings.autoScroll = !checkBox.isChecked();
			settingsChanged = true;	
		}
		else if (option.title.equals(SettingsMoreActivity.bumpLabel)) 
		{				
			settings.bump = checkBox.isChecked();
			settingsChanged = true;	
		}

		else if (option.title.equals(SettingsMoreActivity.disableSicWarningLabel)) 
		{				
			prefs.setDisableSicWarning(checkBox.isChecked());
		}
		
		// The entity is written on every click once settingsChanged has been set.
		if(settingsChanged)
		{
			SettingsDao temp = new SettingsDao();
			temp.update(settings);
		}

	}

	@Override
	public void onBackPressed() {
		
		// Saves again, publishes the settings to SessionManager and runs the
		// UpdateCustomerSettings handler; finish() always runs, and that lets the tab group pop
		// this screen.
		if(settingsChanged)
		{			
			SettingsDao temp = new SettingsDao();
			temp.update(settings);
			SessionManager.setSettings(settings);
			new SettingsMoreHandler(this, "UpdateCustomerSettings", this).start();
		}
		finish();

	}
	
	/**
	 * Asks for confirmation on the parent activity. Only confirming runs the reset in
	 * ResetConfirmListener.
	 */
	public void onResetClick(View view) {
		
		Logger.logVerbose("resetAndRestartNow");
		Utilities.getInstance().showConfirmDialog(getParent(), Localizer.translate("Reset And Restart", "Reset And Restart"), Localizer.translate("Warning: Any order not submitted will be lost!", "Warning: Any order not submitted will be lost!"), Localizer.translate("Reset Now!", "Reset Now!"), Localizer.translate("Cancel", "Cancel"), new ResetConfirmListener(this));
	}

}
