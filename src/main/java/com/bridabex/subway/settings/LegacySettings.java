/*
 * Reads user settings from the session's settings entity and moves old shared-preference values
 * into it once. migrateLegacyPreferences is guarded by a "$v1" marker in the entity's flags: the
 * first call copies the old keys, turning the stored "disable" switches into positive settings,
 * and saves the entity through SettingsDao, while later calls change nothing. The accessors read
 * only the session entity, never shared preferences.
 */
package com.bridabex.subway.settings;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.bridabex.subway.SubwayApplication;
import com.bridabex.subway.dao.SettingsDao;
import com.bridabex.subway.entities.SettingsEntity;
import com.bridabex.subway.ordering.SessionManager;

public final class LegacySettings {
	/**
	 * Default shared preferences, opened on the first getPreferences call and reused afterwards.
	 */
	private static SharedPreferences prefs;
	
	public static boolean isAutoScroll(){
		return SessionManager.getSettings().autoScroll;
	}
	
	public static boolean isAutoHelp() {
		return SessionManager.getSettings().autoHelp;
	}
	
	public static boolean isSoundsEnabled() {
		return SessionManager.getSettings().sounds;
	}
	
	public static int getStoreSourceForNewOrder() {
		return SessionManager.getSettings().storeSourceForNewOrder;
	}

	public static void migrateLegacyPreferences(SettingsEntity entity) {
		if (entity == null) {
			entity = SessionManager.getSettings();
		}

		if (entity.flags == null) {
			entity.flags = "";
		}
		// The marker is appended before the copy, so the entity saved below already carries it;
		// e.g. null flags become "" and then "$v1".
		if (!entity.flags.contains("$v1")) {
			entity.flags += "$v1";

			entity.bump = getPreferences().getBoolean("user.bumpEnabled", true);
			entity.sounds = !getPreferences().getBoolean("user.disableSounds",
					false);
			entity.autoScroll = !getPreferences().getBoolean(
					"user.disableAutoScroll", false);
			entity.autoHelp = !getPreferences().getBoolean(
					"user.disableAutoHelp", false);
			entity.storeSourceForNewOrder = getPreferences().getInt(
					"user.storeSourceForNewOrder", 1);

			new SettingsDao().update(entity);
		}
	}

	private static SharedPreferences getPreferences() {
		if (prefs == null) {
			prefs = PreferenceManager
					.getDefaultSharedPreferences(SubwayApplication.getAppContext());
		}

		return prefs;
	}
}
