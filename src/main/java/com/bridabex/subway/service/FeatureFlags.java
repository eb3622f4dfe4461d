/*
 * Reads a store-specific setting through EntityService and turns its text into a boolean, falling
 * back to a caller-supplied default. The class also offers a lazily created single instance, but
 * the lookup method is static and needs none.
 */
package com.bridabex.subway.service;

import com.bridabex.subway.entities.StoreEntity;

final public class FeatureFlags {
	// Basic Singleton Functions
	private static FeatureFlags instance;
	
	public static FeatureFlags getInstance() {
	    if (instance == null) {
	        instance = new FeatureFlags();
	    }
	    return instance;
	}
	
	private FeatureFlags() {
		
	}
	
	public static boolean getBooleanSetting(String settingName, StoreEntity store, boolean defaultValue) {
		EntityService entityService = EntityService.getInstance();
		String setting = entityService.getResourceValue(settingName, store.storeItemCollectionEntity);
		if(setting != null) {
			// Upper-casing makes the match case-insensitive, so "yes", "True" and "1" give true;
			// any other text, such as "maybe", falls through to defaultValue, as does a null
			// lookup.
			setting = setting.toUpperCase();
			if(setting.equals("1") || setting.equals("YES") || setting.equals("TRUE")) {
				return true;
			} else if (setting.equals("0") || setting.equals("NO") || setting.equals("FALSE")) {
				return false;
			}
		}
		return defaultValue;
	}
}
