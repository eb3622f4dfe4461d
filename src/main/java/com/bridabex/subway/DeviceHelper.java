/*
 * Keeps shared per-activity UI setup. setupActivity sets the orientation, stores the activity for
 * later use by refreshStoreTitle and BackgroundTask, fills in the store title and logs memory use.
 * The instance methods handle clicks on the shared banner and back button, and hide the keyboard
 * through a KeyboardHideHandler.
 */
package com.bridabex.subway;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Debug;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.TextView;

import com.bridabex.subway.ordering.SessionManager;
import com.bridabex.subway.settings.SettingsStore;
import com.bridabex.subway.utility.Logger;
import com.bridabex.subway.utility.OrderHelper;

import java.text.DecimalFormat;
import java.util.Arrays;

public final class DeviceHelper {
    private static DeviceHelper instance;
    private static Activity currentActivity;

    private DeviceHelper() {
        super();
    }

    public static DeviceHelper getInstance() {
        if(instance == null) {
            instance = new DeviceHelper();
        }
        return instance;
    }

    public static void logDeviceInfo(Activity activityArg) {
        Display display = activityArg.getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        Logger.logVerbose("screen width: " + display.getWidth() + " height: " + display.getHeight() + " xdpi: " + metrics.xdpi + " ydpi: " + metrics.ydpi);
        activityArg.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        String deviceId = Settings.Secure.getString(activityArg.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        Logger.logVerbose("Device ID:" + deviceId);
    }

    public static void setupActivity(Activity activity) {
        // Free rotation is used when portrait is allowed; otherwise the screen is locked to
        // landscape, sensor-driven where the platform supports it.
        if (SettingsStore.getInstance().isPortraitOrientationAllowed()) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        } else {
            // Sensor landscape (6) is only available from API level 9.
            if (Build.VERSION.SDK_INT >= 9) {
                activity.setRequestedOrientation(6);
            } else {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        }

        // This activity becomes the target of refreshStoreTitle and the fallback activity for
        // BackgroundTask.
        DeviceHelper.currentActivity = activity;

        View bannerImage = activity.findViewById(R.id.bannerImage);

        updateStoreTitle(activity, null);

        // Outside debuggable builds, the banner's click is turned off.
        if(bannerImage != null && !SubwayApplication.debuggable) {
            bannerImage.setClickable(false);
            bannerImage.setOnClickListener(null);
        }

        /* Memory consumption Logger. */
        Double heapAllocatedInMegabytes = new Double(Debug.getNativeHeapAllocatedSize()) / (new Double(1l << 20));
        Double heapSizeInMegabytes = new Double(Debug.getNativeHeapSize()) / (new Double(1l << 20));
        Double heapFreeInMegabytes = new Double(Debug.getNativeHeapFreeSize()) / (new Double(1l << 20));
        DecimalFormat decimalFormatFlat = new DecimalFormat();

        decimalFormatFlat.setMaximumFractionDigits(2);
        decimalFormatFlat.setMinimumFractionDigits(2);

        String heapInfo = ("heap native: allocated " + decimalFormatFlat.format(heapAllocatedInMegabytes) + "MB" + " of " + decimalFormatFlat.format(heapSizeInMegabytes) + "MB (" + decimalFormatFlat.format(heapFreeInMegabytes) + "MB free)");
        Logger.logVerbose(heapInfo);

        // The runtime figures use long division before the value is wrapped in a Double, so they
        // are truncated to whole megabytes: 5,767,168 bytes logs as 5.00 MB.
        Double allocated = new Double(Runtime.getRuntime().totalMemory() / 1048576L);
        Double max = new Double(Runtime.getRuntime().maxMemory() / 1048576L);
        Double free = new Double(Runtime.getRuntime().freeMemory() / 1048576L);
        Logger.logVerbose("memory: allocated: " + decimalFormatFlat.format(allocated) + "MB of " + decimalFormatFlat.format(max) + "MB (" + decimalFormatFlat.format(free) + "MB free)");
    }

    /**
     * Uses the activity last passed to setupActivity; before any setup it is null, and nothing is
     * updated.
     */
    public static void refreshStoreTitle() {
        updateStoreTitle(currentActivity, null);
    }

    /**
     * A given view is searched before the activity; with both null, or with no store label in the
     * layout, nothing changes.
     */
    public static void updateStoreTitle(Activity activity, View currentView) {
        TextView storeLabelTextView = null;
        if(currentView != null) {
            storeLabelTextView = (TextView) currentView.findViewById(R.id.main_title_store_label);
        }
        else if(activity != null) {
            storeLabelTextView = (TextView) activity.findViewById(R.id.main_title_store_label);
        }

        if(storeLabelTextView != null) {
            String storeName = OrderHelper.getStoreName(SessionManager.getCurrentStore());
            storeLabelTextView.setText(storeName);
            storeLabelTextView.invalidate();
        }
    }

    public final void onClickHandler(View v, Activity activity) {
        int resId = v.getId();
        switch(resId) {
            // If showing the dialog on the activity fails, it is tried on the activity's parent,
            // as with activities hosted inside a tab group; a second failure is only logged.
            case R.id.bannerImage: {
                try {
                    Utilities.getInstance().showVersionDialog(activity);
                }
                catch (Exception e) {
                    try {
                        Utilities.getInstance().showVersionDialog(activity.getParent());
                    }
                    catch(Exception e2)
                    {
                        Logger.logError("Error calling SubwayActivity.onClickHandler Method params: " + Arrays.toString(new Object[] { v }), e2);
                    }
                }

                break;
            }
            case R.id.btnBackTabBar: {
                activity.finish();
                break;
            }
        }

        return;
    }

    public static Activity getCurrentActivity() {
        return currentActivity;
    }

    public final void dismissKeyboard(Activity activity) {
        // Hiding happens when the handler processes message 1 on its looper, not within this call.
        new KeyboardHideHandler(activity).sendEmptyMessage(1);
    }
}
