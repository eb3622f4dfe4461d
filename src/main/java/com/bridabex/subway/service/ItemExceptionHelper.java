/*
 * Decides whether catalog objects are enabled for a store. The constructor snapshots today's date,
 * the app version, the debug flag and the store's disabled and enabled key lists from
 * ItemExceptionCache. isItemEnabled then reads the object's key, disabled, startDate, endDate,
 * version and devOnly properties by reflection and applies the rules in order. filterEnabled
 * builds one helper per call and keeps the items that pass, and filterEnabledSorted also sorts
 * them by position.
 */
package com.bridabex.subway.service;

import com.bridabex.subway.SubwayApplication;
import com.bridabex.subway.Utilities;
import com.bridabex.subway.entities.StoreEntity;
import com.bridabex.subway.utility.CollectionUtils;
import com.bridabex.subway.utility.Logger;
import com.bridabex.subway.utility.ReflectionHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public final class ItemExceptionHelper {

	/**
	 * One pattern both formats today and parses item dates, so the date rules compare at day
	 * precision.
	 */
	private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

	private List<String> disabledItemKeys;
	private List<String> enabledItemKeys;
	private String today;
	private String appVersion;
	private boolean isDevelopment;

	public ItemExceptionHelper(StoreEntity store) {
		Logger.logVerbose("ItemExceptionHelper.prepareContext: store=%s", store != null ? store.key : "null");

		Date now = new Date();

		today = dateFormat.format(now);
		appVersion = Utilities.getInstance().getVersionName(SubwayApplication.getAppContext());
		isDevelopment = SubwayApplication.debuggable;

		// Without a store both lists stay null and only the per-item rules apply.
		disabledItemKeys = null;
		enabledItemKeys = null;

		if (store != null) {
			disabledItemKeys = ItemExceptionCache.getInstance().getDisabledItemKeys(store);
			enabledItemKeys = ItemExceptionCache.getInstance().getEnabledItemKeys(store);
		}
	}

	private boolean isItemEnabled(Object object) {
		Logger.logVerbose("ItemExceptionHelper");
		Logger.logVerbose("   disabledItemKeySet = %s", disabledItemKeys);
		Logger.logVerbose("   enabledItemKeySet = %s", enabledItemKeys);
		Logger.logVerbose("   todayStr = %s", today);
		Logger.logVerbose("   appVersion = %s", appVersion);
		Logger.logVerbose("   isDevelopment = %s", isDevelopment ? "true" : "false");

		try {
			String itemKey = ReflectionHelper.getStringValue(object, "key");
			// A key in the disabled list rejects the item even when the key also appears in the
			// enabled list.
			if ((disabledItemKeys != null) && (disabledItemKeys.contains(itemKey))) {
				return false;
			}

			Boolean disabledValue = ReflectionHelper.getBooleanValue(object, "disabled");
			// An item flagged disabled is kept only when its key is in the store's enabled list.
			if ((disabledValue != null) && (disabledValue) && ((enabledItemKeys == null)
					|| (!enabledItemKeys.contains(itemKey)))) {
				return false;
			}

			Object minDateObj = ReflectionHelper.objectValueForKey(object, "startDate");
			if (minDateObj != null) {
				String minDateStr = minDateObj.toString().trim();
				// An item starting tomorrow is rejected and one starting today passes. The
				// end-date check below likewise keeps an item on its last day.
				if ((!minDateStr.equals("")) && (dateFormat.parse(minDateStr).compareTo(dateFormat.parse(today)) > 0)) {
					return false;
				}
			}

			Object maxDateObj = ReflectionHelper.objectValueForKey(object, "endDate");
			if (maxDateObj != null) {
				String maxDateStr = maxDateObj.toString().trim();
				if ((!maxDateStr.equals("")) && (dateFormat.parse(maxDateStr).compareTo(dateFormat.parse(today)) < 0)) {
					return false;
				}
			}

			String minVersion = ReflectionHelper.getStringValue(object, "version");
			if ((minVersion != null) && (!minVersion.trim().equals("")) && (
				Utilities.getInstance().compareVersions(appVersion, minVersion) == -1)) {
				return false;
			}

			Boolean devOnly = ReflectionHelper.getBooleanValue(object, "devOnly");
			if ((devOnly) && (!isDevelopment)) {
				return false;
			}

			return true;
		} catch (Exception e) {
			Logger.logError(String.format("Error calling ItemExceptionHelper.isEnabledPredicateWithExcludeKeysSet Method params: %s",
					Arrays.toString(new Object[] { object })), e);
		}
		return false;
	}

	public final boolean isEnabled(Object object) {
		if (object != null) {
			return isItemEnabled(object);
		}
		return false;
	}

	public static List<?> filterEnabled(List<?> list, StoreEntity store) {
		ItemExceptionHelper exceptionHelper = new ItemExceptionHelper(store);
		List<Object> filtered = new ArrayList();
		// A null list yields an empty result, and the input list is never modified.
		if (list != null) {
			for (Object obj : list) {
				if (exceptionHelper.isItemEnabled(obj)) {
					filtered.add(obj);
				}
			}
		}
		return filtered;
	}

	public static List<?> filterEnabledSorted(List<?> list, StoreEntity store) {
		List<?> filtered = filterEnabled(list, store);
		CollectionUtils.sortByPosition(filtered);
		return filtered;
	}
}
