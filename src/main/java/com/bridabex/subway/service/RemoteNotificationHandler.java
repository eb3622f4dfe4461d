/*
 * Reacts to incoming push notification JSON and shows alerts for delayed notification tasks.
 * handleNotification stores the payload, backs out of a current activity that has no parent, and
 * acts only on a "special" command. For that command it takes the special key from args, either a
 * string or the first element of an array, sets it on SpecialsActivity, then switches to tab 3 or
 * refreshes it. openNotificationTarget shows an alert on the top-level activity, titled from the
 * task or with the app name when the title is empty. A lazily created single instance also holds
 * the device token.
 */
package com.bridabex.subway.service;

import android.app.Activity;

import com.bridabex.subway.SubwayApplication;
import com.bridabex.subway.TabBarActivity;
import com.bridabex.subway.Utilities;
import com.bridabex.subway.specials.SpecialsActivity;
import com.bridabex.subway.utility.Logger;
import com.bridabex.subway.utility.DelayedTask;

import org.json.JSONArray;
import org.json.JSONObject;

final public class RemoteNotificationHandler {
	private static RemoteNotificationHandler instance;
	
	JSONObject notification = null; 
	private String deviceToken = null;
	
	public static String titleKey = "title"; 
	
	public static RemoteNotificationHandler getInstance() {
	    if (instance == null) {
	        instance = new RemoteNotificationHandler();
	    }
	    return instance;
	}
	
	private RemoteNotificationHandler() {
	}
	
	//=======================================
	// Mobile Device Notification Values
	//=======================================
	private static String receivedEventName  = "RemoteNotificationReceived";
	
	private static String apsKey = "aps";
	private static String alertKey = "alert";
	private static String alertTitleKey = "title";	
	private static String bodyKey = "body";
	private static String soundKey = "sound";
	private static String badgeKey = "badge";
	private static String commandKey = "cmd";
	private static String argsKey = "args";
	
	public final void handleNotification(JSONObject notification) {
	    this.notification = notification;
		JSONObject aps = notification.optJSONObject(apsKey);
	    // Pop Back Up To Top of the Navigation Controller
	    Activity currentActivity = SubwayApplication.getCurrentActivity();
	    if (currentActivity != null) {
	    	// Only an activity without a parent gets a back press; an activity hosted inside a
	    	// parent is left in place.
	    	if(currentActivity.getParent() == null) {
	    	    currentActivity.onBackPressed();
	    	}
	    }
	    // optString yields an empty string when cmd is absent, so a missing command matches
	    // nothing and the method ends after the back press.
	    String command = notification.optString(commandKey);
	    Logger.logVerbose(String.format("notification: command=%s", command));
	    if(command.equals("special")) {
    		String specialKey = null;
		    // Check For Args Element, and if its an "array", use the first item as specialKey, else we'll assume its just the key as a string
		    Object argsNode = notification.opt(argsKey);
		    if(argsNode != null) {
		    	// A string args value is the key itself and an array uses its first element; any
		    	// other type or an empty array leaves specialKey null.
		    	if(argsNode instanceof String) {
				    specialKey = (String)argsNode;
		    	} else if (argsNode instanceof JSONArray) {
		    		JSONArray array = (JSONArray)argsNode;
		    		if(array != null && array.length() > 0) {
		    			specialKey = array.optString(0);
		    		}
		    	}
		    }	    	
    		int selectedTabIndex = TabBarActivity.getCurrentTabIndex();
        	// The target key and the reload flag are set before any tab change, so the specials
        	// screen sees them whichever branch runs.
        	SpecialsActivity.targetSpecialKey = specialKey;
    		Logger.logVerbose(String.format("specialsViewController.targetSpecialKey=%s", specialKey));
        	SpecialsActivity.reloadNeeded = true;
            // Away from tab 3, that tab is selected and its list shown; on tab 3, the list is
            // refreshed only if a SpecialsActivity instance exists.
            if (selectedTabIndex != 3) {
                Logger.logVerbose("popping to specials root view");
            	TabBarActivity.selectTab(3);
            	SpecialsActivity.showListView();
                Logger.logVerbose("displaying specials tab");
            } else if (selectedTabIndex == 3 && SpecialsActivity.getInstance() != null) {
            	// Specials View Is The Root View & Is Visible, And We're Already On the Specials Tab
				SpecialsActivity.showListView();
				Logger.logVerbose("reloading specials on root view");
				SpecialsActivity.getInstance().clearCurrentActivity();
            }
	    } 
	}
	
	public final String getDeviceToken() {
		// Returns an empty string rather than null before a token is set.
		return deviceToken != null ? deviceToken : "";
	}
	
	public final void setDeviceToken(String newToken) {
		this.deviceToken = newToken;
	}
	
	public static void openNotificationTarget(Activity helper, DelayedTask delayedTask) {
		if(helper != null) {
			// Show Notification Alert with title and body
			// ===========================================
			String title = delayedTask.extras.optString(titleKey);
			// optString returns an empty string for a missing key, so the app-name fallback also
			// covers an absent title.
			if(title == null || (title != null && title.equals(""))) {
				Utilities utils = Utilities.getInstance();
				title = utils.getAppName();
			}
			// Post Notification To Correct Top-Level Parent Window
			if(helper.getParent() != null) { 
				helper = helper.getParent(); 
			}
			Utilities utils = Utilities.getInstance();
			utils.showAlertMessage(helper, title, delayedTask.message);
		}
	}
}
