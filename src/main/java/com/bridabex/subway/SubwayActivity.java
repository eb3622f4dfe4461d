/*
 * Base activity that registers itself with SubwayApplication as the current activity on resume. On
 * pause and destroy it clears that registration only if it still points at this instance. Clicks,
 * keyboard dismissal and store-title updates are forwarded to DeviceHelper, and lifecycle steps
 * leave breadcrumbs through Utilities.
 */
package com.bridabex.subway;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.bridabex.subway.utility.Logger;

public class SubwayActivity extends Activity {

    protected SubwayApplication application;

    /**
     * Taken from DeviceHelper.getInstance() when the instance is constructed, before onCreate
     * runs.
     */
    DeviceHelper clickManager = DeviceHelper.getInstance();

    public void onClickHandler(View view) {
        clickManager.onClickHandler(view, this);
    }

    @Override
    public void onCreate(Bundle icicle) {
        Utilities.getInstance().leaveBreadcrumbSimple(getLocalClassName(), "onCreate");
        super.onCreate(icicle);

        DeviceHelper.logDeviceInfo(this);
        application = (SubwayApplication)getApplicationContext();
    }

    @Override
    protected void onResume() {
        Utilities.getInstance().leaveBreadcrumbSimple(getLocalClassName(), "onResume");
        super.onResume();

        DeviceHelper.setupActivity(this);
        SubwayApplication.setCurrentActivity(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        View v = this.findViewById(android.R.id.content);
        Utilities.getInstance().unbindView(v);
        clearCurrentActivity();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Subclasses add pause work here. It runs after super.onPause and before this activity is
        // unregistered as current.
        onPauseHook();
        clearCurrentActivity();
    }

    protected void onPauseHook() {}

    private void clearCurrentActivity() {
        Activity activity = SubwayApplication.getCurrentActivity(); 

        // The equality check keeps a newer activity that has already registered itself from being
        // cleared by this one pausing or being destroyed.
        if (activity != null && activity.equals(this)) {
            SubwayApplication.setCurrentActivity(null);
        }
    }

    @Override
    public void onContentChanged() {}

    public void onHelpClick(View view) {
        Logger.logWarn("Unhandled help button clicked.");
    }

    @Override
    public void onBackPressed() {
        Utilities.getInstance().leaveBreadcrumbSimple(getLocalClassName(), "onBackPressed");
        // Back finishes this activity directly after leaving a breadcrumb.
        finish();
    }
    
    public void refreshLabel(View v) {
        DeviceHelper.updateStoreTitle(this, v);
    }
    
    public void dismissKeyboard(View v) {
        clickManager.dismissKeyboard(this);
    }

}
