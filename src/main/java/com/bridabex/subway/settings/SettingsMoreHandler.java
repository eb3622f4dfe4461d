/*
 * Task for SettingsMoreActivity whose doInBackground hook calls AccountSync.syncServerUpdate. The
 * pre- and post-execute hooks are empty, so this class does nothing before or after the sync.
 */
package com.bridabex.subway.settings;

import android.app.Activity;

import com.bridabex.subway.BackgroundTask;
import com.bridabex.subway.sync.AccountSync;

final class SettingsMoreHandler extends BackgroundTask {
	
	final SettingsMoreActivity activity;

	public SettingsMoreHandler(SettingsMoreActivity settingsMoreActivity,
			String text, Activity context) {
		super(text, context);
		this.activity = settingsMoreActivity;
	}

	@Override
	public final void doInBackground() {
		AccountSync.syncServerUpdate();
	}

	@Override
	public final void onPreExecute() {
	}

	@Override
	public final void onPostExecute() {

	}
}
