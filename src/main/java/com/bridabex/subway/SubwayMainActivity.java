/*
 * Runs start-up work at launch and then routes to the first screen. It refreshes store exceptions,
 * resets entity modification times when the version string differs from the last one launched,
 * applies pending reset flags, and opens StartupViewActivity for a result. When that returns,
 * TabBarActivity is opened, on tab 2 for a first run. The activity also registers the device's
 * push token and listens for NOTIFICATION_SIC_UPDATED from onCreate until onDestroy.
 */
package com.bridabex.subway;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.bridabex.subway.service.EntityService;
import com.bridabex.subway.service.ImageCacheManager;
import com.bridabex.subway.service.RemoteNotificationHandler;
import com.bridabex.subway.settings.SettingsStore;
import com.bridabex.subway.utility.AudioHelper;
import com.bridabex.subway.utility.Listener;
import com.bridabex.subway.utility.ListenerRegistry;
import com.bridabex.subway.utility.Logger;

import org.json.JSONObject;

public class SubwayMainActivity extends Activity implements Listener {
	
	private int tabIndex = 0;
	private String startupView = null;
	private boolean hasPendingPayload = false;
	private JSONObject pendingPayload = null;
	
	public final int startupRequestCode = 210983457;
	public final int reservedCode = 231234855;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// startupView is always "startupView" here, so the last branch below runs and
		// StartupViewActivity is shown.
		startupView = "startupView";
				
		if (startupView != null) {
			
			// A first run makes the later tab view open on tab index 2.
			if (SettingsStore.getInstance().checkFirstRun()) {
				tabIndex = 2;
			}

			Logger.logVerbose("startApp");
			Logger.logVerbose("%s SIC mode", SettingsStore.getInstance().isMlSicMode() ? "MultiLevel" : "SingleLevel");
			
			
			EntityService.getInstance();
			EntityService.refreshStoreExceptions();
			
			
			// Check if this is a new version
			String currentVersion = Utilities.getVersionString(this);
			String oldVersion = SettingsStore.getInstance().getLastVersionLaunched();
			// An empty stored version counts as an upgrade, so the first launch also resets
			// modification times.
			if (oldVersion.equals("") || !oldVersion.equals(currentVersion)) {
				EntityService.getInstance();
				Logger.logVerbose("EntityService: versionUpgradeFromVersion: %s toVersion: %s", oldVersion, currentVersion);
				EntityService.resetModificationTimes();
				SettingsStore.getInstance().setLastVersionLaunched(currentVersion);
			}


			// Reset storage if requested			
			SettingsStore settings = SettingsStore.getInstance(); 
			if (settings.isResetAllSettings()) {
				settings.resetAll();
			}
			
			final boolean resetAlwaysOnRestart = settings.isAlwaysResetOnRestart();
			final boolean resetOnRestart = settings.isResetOnRestart();
			final boolean resetEntitiesOnlyOnRestart = settings.isResetEntitiesOnlyOnRestart();
			if (resetAlwaysOnRestart || resetOnRestart || resetEntitiesOnlyOnRestart) {				
				Logger.logVerbose("Resetting storage on restart...");
				// Only the one-shot flags are cleared; the always-reset flag stays set, so this
				// branch runs on every later launch too.
				settings.setResetOnRestart(false);
				settings.clearResetEntitiesOnlyOnRestart();
			}
			
			if (startupView.equals("tabView")) {
				showTabView();
			} else if (startupView.equals("errorView")) {
			} else {
				Intent intent = new Intent().setClass(this, StartupViewActivity.class);
				startActivityForResult(intent, startupRequestCode);
				}
			} 
		
		if (hasPendingPayload) {
			if (pendingPayload != null) {
				RemoteNotificationHandler.getInstance().handleNotification(pendingPayload);
				hasPendingPayload = false;
			}
		}
		
		FirebaseInstanceId firebaseInstanceID = FirebaseInstanceId.getInstance();
		// The token arrives asynchronously. The listener is not bound to this activity, so it
		// still runs after the activity stops.
		firebaseInstanceID.getInstanceId().addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
			@Override
			public void onSuccess(InstanceIdResult instanceIdResult) {
				String deviceToken = instanceIdResult.a();
				RemoteNotificationHandler.getInstance().setDeviceToken(deviceToken);
			}
		});
		
		ListenerRegistry.getInstance();
		ListenerRegistry.addListener(this, "NOTIFICATION_SIC_UPDATED");
	}
			

	private void showTabView() {
		int index = tabIndex;
		Intent intent = new Intent().setClass(this, TabBarActivity.class);
		intent.putExtra("tab", index);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);	
		startActivityForResult(intent, 23423323);
	}
	
	@Override
	public void onDestroy() {
		ListenerRegistry.getInstance();
		ListenerRegistry.removeListener(this, "NOTIFICATION_SIC_UPDATED");
		super.onDestroy();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			// Any result from the start-up view, including a cancel, opens the tab view; the tab
			// view's own request code falls to default and does nothing.
			case startupRequestCode: 
				showTabView();
				break;
			default:
				break;
		}
	}

	@Override
	public final void onEvent(String event) {
		Logger.logInfo("Notification triggered: %s", event);
		if (event.equals("NOTIFICATION_SIC_UPDATED")) {
			// Both caches are dropped so that later reads rebuild them after the update.
			AudioHelper.getInstance().audioMap = null;
			ImageCacheManager.getInstance().clear();
			}
		}
	}
