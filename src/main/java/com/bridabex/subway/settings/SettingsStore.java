/*
 * Process-wide typed accessors over the app's default shared preferences, built lazily by
 * getInstance. Each setter opens its own editor and commits synchronously, so the value is stored
 * when the call returns. For keys in the defaults map, the getters' literal fallbacks repeat the
 * map's values, which resetAll writes back after wiping every stored key; the two must stay in
 * step or a reset and a missing key give different answers. Server URLs are composed from the
 * production/test switch plus a fixed path. The SIC mode is kept in two keys so the previous mode
 * can be written back later.
 */
package com.bridabex.subway.settings;

import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;

import com.bridabex.subway.SubwayApplication;
import com.bridabex.subway.Utilities;
import com.bridabex.subway.utility.Logger;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public final class SettingsStore {
	/**
	 * Reset values keyed by preference name. resetAll writes only String, Boolean, Integer and
	 * Float entries, and keys absent here are just removed on reset.
	 */
	private static Map<String, Object> defaults;
	private SharedPreferences prefs;
	
	/**
	 * One shared store, built on the first getInstance call from the application context's default
	 * preferences.
	 */
	private static SettingsStore instance;
	
	public static SettingsStore getInstance(){
		if(instance == null){
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SubwayApplication.getAppContext());
			instance = new SettingsStore(prefs);
		}
		
		return instance;
	}
	
	private SettingsStore(SharedPreferences prefs){
		this.prefs = prefs;
		defaults = new HashMap<String, Object>();
		
		// Each value's type must match the getter reading that key, because resetAll picks the put
		// method from the value's type; e.g. requestTimeout must be an Integer for getInt to read
		// it.
		defaults.put("user.resetAllSettings", false);
		defaults.put("user.resetEntitiesOnlyOnRestart", false);
		defaults.put("user.resetOnRestart", false);
		defaults.put("user.alwaysResetOnRestart", false);
		defaults.put("user.portraitOrientationAllowed", false);
		defaults.put("user.printOrderAllowed", false);
		defaults.put("user.kioskMode", false);
		defaults.put("user.userServerConnection", true);
		defaults.put("user.userProductionServer", true);
		defaults.put("user.productionServerUrl", "http://orders.foodapp.example");
		defaults.put("user.productionServerSecureUrl", "https://orders.foodapp.example");
		defaults.put("user.testServerUrl", "http://qaorders.foodapp.example");
		defaults.put("user.testServerSecureUrl", "https://qaorders.foodapp.example");
		defaults.put("user.requestTimeout", 30);
		defaults.put("user.uniqueId", "");
		defaults.put("keep_user.showFirstOrderSpecial", true);
		defaults.put("user.simulateCurrentLocation", false);
		defaults.put("user.simulateLatitude", "33.81532010");
		defaults.put("user.simulateLongitude", "-117.91923010");
		defaults.put("user.validateSecureCertificates", true);
		// Takes the application's logLevel value as it stands when the store is constructed.
		defaults.put("user.loggingLevel", SubwayApplication.logLevel);
		defaults.put("user.singleStoreKey", "");
		defaults.put("user.alwaysAllowCatering", false);
		defaults.put("user.enableSicChanges", true);
		defaults.put("user.disableSicWarning", false);
		defaults.put("user.storeUpdateCheckTime", 10);
		defaults.put("user.storeFilter", 0);
		defaults.put("user.canEnableBump", true);
		defaults.put("user.dickImageCacheCount", 0);
		defaults.put("user.allowFailedOrderRetry", true);
		
		defaults.put("user.sicMode", "SL");
		defaults.put("user.simulateMLSIC", false);
		defaults.put("user.simulateServerSICMode", "SL");
		defaults.put("user.checkSICMinutes", 10);
		
		defaults.put("user.languageCode", "");
		defaults.put("user.languageSelection", true);		
	}
	
	public final void resetAll(){
		Logger.logVerbose("performResetAllSettings");
		
		Editor editor = prefs.edit();
		// Every stored key is removed first, including ones not in defaults such as the first-run
		// flag and search history, so afterwards those read their getters' fallbacks.
		Set<? extends Entry<String,?>> entries = prefs.getAll().entrySet();
		for(Entry<?,?> entry : entries){
			editor.remove((String)entry.getKey());
		}
		
		// Removals and puts share one editor, so one commit applies them together, and a key
		// present in defaults ends up holding its default value.
		for(Entry<String, Object> entry : defaults.entrySet()){
			Object defaultValue = entry.getValue();
			if(defaultValue instanceof String){
				editor.putString(entry.getKey(), (String)defaultValue);
			}else if(defaultValue instanceof Boolean){
				editor.putBoolean(entry.getKey(), (Boolean)defaultValue);
			}else if(defaultValue instanceof Integer){
				editor.putInt(entry.getKey(), (Integer)defaultValue);
			}else if(defaultValue instanceof Float){
				editor.putFloat(entry.getKey(), (float)defaultValue);
			}
		}
		
		// commit reports whether the write reached storage; a failure is only logged, not retried.
		if (editor.commit()) {
			Logger.logVerbose("Settings saved successfully.");
		} else {
			Logger.logError("Settings could not be saved successfully.");
		}
	}
	
	public final boolean isResetAllSettings(){
		return this.prefs.getBoolean("user.resetAllSettings", false);
	}
	
	/**
	 * Only raises the flag; the reset itself happens in resetAll, which writes this flag back to
	 * false along with the other defaults.
	 */
	public final void requestResetAllSettings(){
		Editor editor = this.prefs.edit();
		editor.putBoolean("user.resetAllSettings", true);
		editor.commit();
	}
	
	public final boolean isResetOnRestart(){
		return this.prefs.getBoolean("user.resetOnRestart", false);
	}
	
	public final void setResetOnRestart(boolean value){
		Editor editor = this.prefs.edit();
		editor.putBoolean("user.resetOnRestart", value);
		editor.commit();
	}
	
	public final boolean isEnableSicChanges(){
		return this.prefs.getBoolean("user.enableSicChanges", true);
	}
	
	public final void setEnableSicChanges(boolean value){
		Editor editor = this.prefs.edit();
		editor.putBoolean("user.enableSicChanges", value);
		editor.commit();
	}
	
	public final boolean isDisableSicWarning(){
		return this.prefs.getBoolean("user.disableSicWarning", false);
	}
	
	public final void setDisableSicWarning(boolean value){
		Editor editor = this.prefs.edit();
		editor.putBoolean("user.disableSicWarning", value);
		editor.commit();
	}
	
	public final int getStoreUpdateCheckTime(){
		return this.prefs.getInt("user.storeUpdateCheckTime", 10);
	}
	
	/**
	 * Non-numeric or null text stores 10 instead, because Integer.parseInt throws
	 * NumberFormatException for both; e.g. "15" stores 15 and "abc" stores 10.
	 */
	public final void setStoreUpdateCheckTime(String val){
		Editor editor = this.prefs.edit();
		try{
			editor.putInt("user.storeUpdateCheckTime", Integer.parseInt(val));
		}catch(NumberFormatException e){
			editor.putInt("user.storeUpdateCheckTime", 10);
		}
		editor.commit();
	}
	
	public final boolean isResetEntitiesOnlyOnRestart(){
		return this.prefs.getBoolean("user.resetEntitiesOnlyOnRestart", false);
	}
	
	/**
	 * Only clears the flag; this class has no setter that raises it.
	 */
	public final void clearResetEntitiesOnlyOnRestart(){
		Editor editor = this.prefs.edit();
		editor.putBoolean("user.resetEntitiesOnlyOnRestart", false);
		editor.commit();
	}
	
	public final boolean isAlwaysResetOnRestart(){
		return this.prefs.getBoolean("user.alwaysResetOnRestart", false);
	}
	
	public final void setAlwaysResetOnRestart(boolean value){
		Editor editor = this.prefs.edit();
		editor.putBoolean("user.alwaysResetOnRestart", value);
		editor.commit();
	}
	
	public final boolean isPortraitOrientationAllowed(){
		return this.prefs.getBoolean("user.portraitOrientationAllowed", false);
	}
	
	public final void setPortraitOrientationAllowed(boolean value){
		Editor editor = this.prefs.edit();
		editor.putBoolean("user.portraitOrientationAllowed", value);
		editor.commit();
	}
	
	public final boolean isPrintOrderAllowed(){
		return this.prefs.getBoolean("user.printOrderAllowed", false);
	}
	
	public final void setPrintOrderAllowed(boolean value){
		Editor editor = this.prefs.edit();
		editor.putBoolean("user.printOrderAllowed", value);
		editor.commit();
	}
	
	public final boolean isKioskMode(){
		return this.prefs.getBoolean("user.kioskMode", false);
	}
	
	public final void setKioskMode(boolean value){
		Editor editor = this.prefs.edit();
		editor.putBoolean("user.kioskMode", value);
		editor.commit();
	}
	
	public final int getRequestTimeout(){
		return this.prefs.getInt("user.requestTimeout", 30);
	}
	
	public final void setRequestTimeout(int value){
		Editor editor = this.prefs.edit();
		editor.putInt("user.requestTimeout", value);
		editor.commit();
	}
	
	/**
	 * Key outside the defaults map, so resetAll removes it and it then reads back as 0.
	 */
	public final int getCurrentUsedOrderItem(){
		return this.prefs.getInt("CURRENT_USED_ORDER_ITEM", 0);
	}
	
	public final void setCurrentUsedOrderItem(int value){
		Editor editor = this.prefs.edit();
		editor.putInt("CURRENT_USED_ORDER_ITEM", value);
		editor.commit();
	}
	
	public final boolean isUserProductionServer(){
		return this.prefs.getBoolean("user.userProductionServer", true); 
	}
	
	public final void setUserProductionServer(boolean value){
		Editor editor = this.prefs.edit();
		editor.putBoolean("user.userProductionServer", value);
		editor.commit();
	}
	
	public final String getProductionServerUrl(){
		return this.prefs.getString("user.productionServerUrl", "http://orders.foodapp.example");
	}
	
	public final void setProductionServerUrl(String value){
		Editor editor = this.prefs.edit();
		editor.putString("user.productionServerUrl", value);
		editor.commit();
	}
	
	public final String getProductionServerSecureUrl(){
		return this.prefs.getString("user.productionServerSecureUrl", "https://orders.foodapp.example");
	}
	
	public final void setProductionServerSecureUrl(String value){
		Editor editor = this.prefs.edit();
		editor.putString("user.productionServerSecureUrl", value);
		editor.commit();
	}
	
	public final String getTestServerUrl(){
		return this.prefs.getString("user.testServerUrl", "http://qaorders.foodapp.example");
	}
	
	public final void setTestServerUrl(String value){
		Editor editor = this.prefs.edit();
		editor.putString("user.testServerUrl", value);
		editor.commit();
	}
	
	public final String getTestServerSecureUrl(){
		return this.prefs.getString("user.testServerSecureUrl", "https://qaorders.foodapp.example");
	}
	
	public final void setTestServerSecureUrl(String value){
		Editor editor = this.prefs.edit();
		editor.putString("user.testServerSecureUrl", value);
		editor.commit();
	}
	
	public final boolean isUserServerConnection(){
		return this.prefs.getBoolean("user.userServerConnection", true);
	}
	
	public final void setUserServerConnection(boolean value){
		Editor editor = this.prefs.edit();
		editor.putBoolean("user.userServerConnection", value);
		editor.commit();
	}
	
	/**
	 * Picks the plain base URL by the production switch. The service and image URL getters append
	 * their fixed paths to it; e.g. with the switch on, getImagesUrl returns the production URL
	 * plus "/Images".
	 */
	public final String getServerUrl(){
		if(this.isUserProductionServer()){
			return this.getProductionServerUrl();
		}else{
			return this.getTestServerUrl();
		}
	}
	
	public final String getSubwayServiceUrl(){
		return this.getServerUrl() + "/SubwayService";
	}
	
	/**
	 * Uses the same switch as getServerUrl but reads the secure URLs; both branches replace the
	 * empty initial value.
	 */
	public final String getSecureSubwayServiceUrl(){
		String secureUrl = "";
		if(this.isUserProductionServer()){
			secureUrl = this.getProductionServerSecureUrl();
		}else{
			secureUrl = this.getTestServerSecureUrl();
		}
		
		return secureUrl + "/SubwayService";
	}
	
	public final String getImagesUrl(){
		return this.getServerUrl() + "/Images";
	}
	
	/**
	 * Creates and saves an identifier on first use, so later calls return the same value. A blank
	 * or whitespace-only stored id is replaced as well.
	 */
	public final String getUniqueId(){
		String uniqueId = this.prefs.getString("user.uniqueId", "");
		if(uniqueId.trim().equals("")){
			uniqueId = Utilities.getInstance().generateUuid();
			
			Editor editor = this.prefs.edit();
			editor.putString("user.uniqueId", uniqueId);
			editor.commit();
		}
		
		return uniqueId;
	}
	
	public final boolean isShowFirstOrderSpecial(){
		return this.prefs.getBoolean("keep_user.showFirstOrderSpecial", true);
	}
	
	public final void setShowFirstOrderSpecial(boolean value){
		Editor editor = this.prefs.edit();
		editor.putBoolean("keep_user.showFirstOrderSpecial", value);
		editor.commit();
	}
	
	/**
	 * Can only turn the flag off: it clears the flag when it is currently on and the update is
	 * true, and every other combination leaves it unchanged. The resulting value is logged as YES
	 * or NO.
	 */
	public final void updateFirstOrderSpecial(boolean showFirstOrderSpecialUpdate){
		boolean currentShowFirstOrder = isShowFirstOrderSpecial();
		if(currentShowFirstOrder && showFirstOrderSpecialUpdate){
			setShowFirstOrderSpecial(false);
		}
		Logger.logVerbose(String.format("showFirstOrderSpecial: %s", (isShowFirstOrderSpecial() ? "YES" : "NO")));
	}
	
	public final boolean isSimulateCurrentLocation(){
		return this.prefs.getBoolean("user.simulateCurrentLocation", false);
	}
	
	public final void setSimulateCurrentLocation(boolean value){
		Editor editor = this.prefs.edit();
		editor.putBoolean("user.simulateCurrentLocation", value);
		editor.commit();
	}
	
	public final String getSimulateLatitude(){
		return this.prefs.getString("user.simulateLatitude", "33.81532010");
	}
	
	/**
	 * Parsing only validates the text; the original string, not the parsed float, is stored.
	 * Unparsable text is logged and ignored, so the previous latitude stays.
	 */
	public final void setSimulateLatitude(String value){
		try{
			Float.parseFloat(value);
			
			Editor editor = this.prefs.edit();
			editor.putString("user.simulateLatitude", value);
			editor.commit();
		}catch(NumberFormatException e){
			Logger.logError("Error in save data for setSimulateLatitude(): " + e.getMessage());
		}
	}
	
	public final String getSimulateLongitude(){
		return this.prefs.getString("user.simulateLongitude", "-117.91923010");
	}
	
	/**
	 * Same validation as setSimulateLatitude: the text is kept only if Float.parseFloat accepts
	 * it.
	 */
	public final void setSimulateLongitude(String value){
		try{
			Float.parseFloat(value);
			
			Editor editor = this.prefs.edit();
			editor.putString("user.simulateLongitude", value);
			editor.commit();
		}catch(NumberFormatException e){
			Logger.logError("Error in save data for setSimulateLongitude(): " + e.getMessage());
		}
	}
	
	public final boolean isValidateSecureCertificates(){
		return this.prefs.getBoolean("user.validateSecureCertificates", true);
	}
	
	public final void setValidateSecureCertificates(boolean value){
		Editor editor = this.prefs.edit();
		editor.putBoolean("user.validateSecureCertificates", value);
		editor.commit();
	}
	
	/**
	 * Key outside the defaults map, so resetAll removes it and it then reads false.
	 */
	public final boolean isDatabaseNeedUpdate(){
		return this.prefs.getBoolean("DATABASE_NEED_UPDATE", false);
	}
	
	public final void setDatabaseNeedUpdate(boolean value){
		Editor editor = this.prefs.edit();
		editor.putBoolean("DATABASE_NEED_UPDATE", value);
		editor.commit();
	}
	
	public final int getLoggingLevel(){
		return this.prefs.getInt("user.loggingLevel", SubwayApplication.logLevel);
	}
	
	/**
	 * Logger.refreshLevels runs only after the commit, once the new level is already stored.
	 */
	public final void setLoggingLevel(int value){
		Editor editor = this.prefs.edit();
		editor.putInt("user.loggingLevel", value);
		editor.commit();
		Logger.refreshLevels();
	}
	
	public final String getLastVersionLaunched(){
		return this.prefs.getString("user.lastVersionLaunched", "");
	}
	
	public final void setLastVersionLaunched(String value){
		Editor editor = this.prefs.edit();
		editor.putString("user.lastVersionLaunched", value);
		editor.commit();
	}
	
	/**
	 * An empty stored key comes back as null, so callers test for null, not for an empty string.
	 */
	public final String getSingleStoreKey(){
		String singleStoreKey = this.prefs.getString("user.singleStoreKey", "");
		if(singleStoreKey.equals("")){
			singleStoreKey = null;
		}
		
		return singleStoreKey;
	}
	
	public final void setSingleStoreKey(String value){
		Editor editor = this.prefs.edit();
		editor.putString("user.singleStoreKey", value);
		editor.commit();
	}
	
	public final boolean isAlwaysAllowCatering(){
		return this.prefs.getBoolean("user.alwaysAllowCatering", false);
	}
	
	public final void setAlwaysAllowCatering(boolean value){
		Editor editor = this.prefs.edit();
		editor.putBoolean("user.alwaysAllowCatering", value);
		editor.commit();
	}
	
	public final int getStoreFilter(){
		return this.prefs.getInt("user.storeFilter", 0);
	}
	
	public final void setStoreFilter(int value){
		Editor editor = this.prefs.edit();
		editor.putInt("user.storeFilter", value);
		editor.commit();
	}
	
	/**
	 * Reads the count, then entries "user.searchHistory0" up to index count-1. A missing entry
	 * reads as "", and duplicates collapse because the result is a set.
	 */
	public final Set<String> getSearchHistory(){
		Set<String> searchHistory = new HashSet<String>();
		int searchHistoryCount = this.prefs.getInt("user.searchHistoryCount", 0);
		for(int i = 0; i < searchHistoryCount; i++){
			searchHistory.add(this.prefs.getString("user.searchHistory" + i, ""));
		}
		
		return searchHistory;
	}
	
	/**
	 * Writes the count and the entries in the set's iteration order in one commit; e.g. a
	 * two-element set fills indices 0 and 1.
	 */
	public final void setSearchHistory(Set<String> value){
		Editor editor = this.prefs.edit();
		editor.putInt("user.searchHistoryCount", value.size());
		
		int index = 0;
		for(String searchHistoryString : value){
			editor.putString("user.searchHistory" + index, searchHistoryString);
			index++;
		}
		
		editor.commit();
	}
	
	public final int getDickImageCacheCount(){
		return this.prefs.getInt("user.dickImageCacheCount", 0);
	}
	
	/**
	 * Sets the counter to 0; this class has no method that increments it.
	 */
	public final void resetDickImageCacheCount(){
		Editor editor = this.prefs.edit();
		editor.putInt("user.dickImageCacheCount", 0);
		editor.commit();
	}
	
	/**
	 * Returns true only while the key is absent, e.g. on the first call or after resetAll removes
	 * it. It then stores false, so later calls return false.
	 */
	public final boolean checkFirstRun(){
		boolean firstRun = this.prefs.getBoolean("user.firstRun", true);
		if(firstRun){
			Editor editor = this.prefs.edit();
			editor.putBoolean("user.firstRun", false);
			editor.commit();
		}
		
		return firstRun;
	}
	
	public final boolean isAllowFailedOrderRetry(){
		return this.prefs.getBoolean("user.allowFailedOrderRetry", true);
	}
	
	public final void setAllowFailedOrderRetry(boolean allowFailedOrderRetry){
		Editor editor = this.prefs.edit();
		editor.putBoolean("user.allowFailedOrderRetry", allowFailedOrderRetry);
		editor.commit();
	}
	
	public final String getSicMode(){
		return this.prefs.getString("user.sicMode", "SL");
	}
	
	// Restores the SIC mode saved by setSicMode(), if there is one.
	public final void commitPendingSicMode(){
		String storedSICModel = this.prefs.getString("user.oldSicMode", "");
		// An empty old mode means nothing is pending. After writing it back, clearOldSicMode
		// removes the key, so a second call changes nothing.
		if(!storedSICModel.equals("")){
			Editor editor = this.prefs.edit();
			editor.putString("user.sicMode", storedSICModel);
			editor.commit();
			
			clearOldSicMode();
		}
	}
	
	// Keeps the previous mode under "user.oldSicMode"; unknown modes fall back to "SL".
	public final void setSicMode(String sicMode){
		// The old mode is saved before validation, in its own commit, even when it equals the new
		// one; e.g. current "ML" with input "XX" leaves the old mode "ML" and the new mode "SL".
		String oldMode = getSicMode();
		
		Editor oldSicModeEditor = this.prefs.edit();
		oldSicModeEditor.putString("user.oldSicMode", oldMode);
		oldSicModeEditor.commit();
		
		if(sicMode == null || sicMode.equals("")){
			sicMode = "SL";
		}else if(!sicMode.equals("SL") && !sicMode.equals("ML")){
			sicMode = "SL";
		}
		
		Editor newSicModeEditor = this.prefs.edit();
		newSicModeEditor.putString("user.sicMode", sicMode);
		newSicModeEditor.commit();
	}
	
	/**
	 * Removing the key ends any pending restore: commitPendingSicMode then reads "" and leaves the
	 * mode alone.
	 */
	public final void clearOldSicMode(){
		Logger.logError("Committing SIC mode to %s", getSicMode());
		Editor clearOldEditor = this.prefs.edit();
		clearOldEditor.remove("user.oldSicMode");
		clearOldEditor.commit();
	}
	
	public final boolean isMlSicMode(){
		// Anything other than exactly "ML", including the "SL" fallback, returns false.
		return getSicMode().equals("ML");
	}
	
	public final boolean isSimulateMlSic(){
		return this.prefs.getBoolean("user.simulateMLSIC", false);
	}
	
	public final void setSimulateMlSic(boolean value){
		Editor editor = this.prefs.edit();
		editor.putBoolean("user.simulateMLSIC", value);
		editor.commit();
	}
	
	public final String getSimulateServerSicMode(){
		return this.prefs.getString("user.simulateServerSICMode", "SL");
	}
	
	public final void setSimulateServerSicMode(String value){
		// Unlike setSicMode, an empty value is accepted and stored as is, and any other unknown
		// value throws AssertionError. A null value fails with NullPointerException at the first
		// equals.
		if(!value.equals("") && !value.equals("SL") && !value.equals("ML")){
			throw new AssertionError("Expected <empty> or 'SL' or 'ML' sic mode!");
		}
		Editor editor = this.prefs.edit();
		editor.putString("user.simulateServerSICMode", value);
		editor.commit();
	}
	
	public final int getCheckSicMinutes(){
		return this.prefs.getInt("user.checkSICMinutes", 10);
	}
	
	/**
	 * Same parsing rule as setStoreUpdateCheckTime: unparsable or null text stores 10.
	 */
	public final void setCheckSicMinutes(String value){
		Editor editor = this.prefs.edit();
		try{
			editor.putInt("user.checkSICMinutes", Integer.parseInt(value));
		}catch(NumberFormatException e){
			editor.putInt("user.checkSICMinutes", 10);
		}
		editor.commit();
	}
	
	public final void setLanguageCode(String value){
		Editor editor = this.prefs.edit();
		editor.putString("user.languageCode", value);
		editor.commit();
	}
	
	/**
	 * Uses the stored code if it is non-empty; otherwise maps the device locale's three-letter
	 * language to en, fr or es. Any result outside en, es and fr then becomes en. For example, no
	 * stored code and a French locale give "fr", and a stored "de" gives "en".
	 */
	public final String getLanguageCode(){
		String languageCode = this.prefs.getString("user.languageCode", "");
		if(languageCode.equals("")){
			languageCode = Locale.getDefault().getISO3Language();
			if(languageCode != null){
				if(languageCode.equals("eng")){
					languageCode = "en";
				}else if(languageCode.equals("fra")){
					languageCode = "fr";
				}else if(languageCode.equals("spa")){
					languageCode = "es";
				}else{
					languageCode = null;
				}
			}
		}
		
		if(languageCode == null || (!languageCode.equals("en") &&
				!languageCode.equals("es") && !languageCode.equals("fr"))){
			languageCode = "en";
		}
		
		return languageCode;
	}
	
	public final boolean isLanguageSelection(){
		return this.prefs.getBoolean("user.languageSelection", true);
	}
	
	/**
	 * Only turns selection off; within this class, resetAll is the only path back to true.
	 */
	public final void disableLanguageSelection(){
		Editor editor = this.prefs.edit();
		editor.putBoolean("user.languageSelection", false);
		editor.commit();
	}
	
	/**
	 * The Locale carries only a language and no country, e.g. new Locale("es").
	 */
	public final Locale getLocale(){
		return new Locale(getLanguageCode());
	}
	
	/**
	 * The warning keys are not in defaults, so resetAll removes them and both read true again.
	 */
	public final boolean isDisplayLocationWarning(){
		return this.prefs.getBoolean("user.displayLocationWarning", true);
	}

	public final void dismissLocationWarning(){
		Editor editor = this.prefs.edit();
		editor.putBoolean("user.displayLocationWarning", false);
		editor.commit();
	}
	
	public final boolean isDisplayNoLocationWarning(){
		return this.prefs.getBoolean("user.displayNoLocationWarning", true);
	}
	
	public final void dismissNoLocationWarning(){
		Editor editor = this.prefs.edit();
		editor.putBoolean("user.displayNoLocationWarning", false);
		editor.commit();
	}
}
