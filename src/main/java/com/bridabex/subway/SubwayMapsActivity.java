/*
 * Base for fragment activities that records lifecycle breadcrumbs, hands clicks and keyboard
 * dismissal to the shared DeviceHelper, and keeps SubwayApplication's current activity pointed at
 * itself while resumed. It registers itself in onResume, and in onPause and onDestroy it clears
 * the pointer only if it is still the registered activity.
 */
package com.bridabex.subway;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.bridabex.subway.utility.Logger;

public class SubwayMapsActivity extends FragmentActivity {

	protected SubwayApplication app;
	DeviceHelper helper;
	public SubwayMapsActivity() {
		helper = DeviceHelper.getInstance();
	}
	public void onClickHandler(View view) {
		helper.onClickHandler(view, this);
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Utilities.getInstance();
		Utilities.leaveBreadcrumbSimple(this.getLocalClassName(), "onCreate");
		super.onCreate(savedInstanceState);
		DeviceHelper.logDeviceInfo(this);
		app = (SubwayApplication) this.getApplicationContext();
	}
	@Override
	protected void onResume() {		
		Utilities.getInstance();
		Utilities.leaveBreadcrumbSimple(this.getLocalClassName(), "onResume");
		super.onResume();
		DeviceHelper.setupActivity(this);
		
		SubwayApplication.setCurrentActivity(this);
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		Utilities.getInstance().unbindView(findViewById(android.R.id.content));
		clearCurrentActivity();
	}

	@Override
	protected void onPause() {
		super.onPause();
		clearCurrentActivity();
	}

	public void onHelpClick(View view) {
		Logger.logWarn("Unhandled help button clicked.");
	}
	private void clearCurrentActivity() {
		// The equality check matters in onDestroy, which runs after the next activity has resumed
		// and registered itself; clearing unconditionally would drop that activity.
		Activity currentActivity = SubwayApplication.getCurrentActivity(); 
		if (null != currentActivity) {
			if (currentActivity.equals(this)) {
				SubwayApplication.setCurrentActivity(null);
			}
		}
	}
	@Override
	public void onBackPressed() {
		Utilities.getInstance();
		Utilities.leaveBreadcrumbSimple(this.getLocalClassName(), "onBackPressed");
		// Finishes directly instead of calling super, so back always closes this activity.
		finish();
	}
	
	public void refreshLabel(View titleView) {
		DeviceHelper.updateStoreTitle(this, titleView);
	}
	public void dismissKeyboard(View view) {
		helper.dismissKeyboard(this);
	}
}
