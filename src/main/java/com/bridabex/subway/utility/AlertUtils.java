package com.bridabex.subway.utility;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;

import com.bridabex.subway.SubwayApplication;

/**
 * One app-wide progress dialog, shown on the current activity (its parent when it has one).
 * Callable from any thread: the work is posted to the UI thread.
 */
public final class AlertUtils {
    static Dialog progressDialog;

    private static final Handler uiHandler = new Handler(Looper.getMainLooper());

    private AlertUtils() {
    }

    public static void showProgress(String message) {
        Activity activity = SubwayApplication.getCurrentActivity();
        if (activity != null) {
            uiHandler.post(new ShowProgressTask(activity, message));
        }
    }

    public static void hideProgress() {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null) {
                    try {
                        progressDialog.dismiss();
                    } catch (Exception e) {
                        // the activity it belonged to is gone
                        Logger.logWarn("AlertUtils.hideProgress: %s", e);
                    }
                    progressDialog = null;
                }
            }
        });
    }

    /**
     * A notice that stays up while the app works on, e.g. just before a restart: shown like
     * showProgress.
     */
    public static void showMessage(final String message) {
        showProgress(message);
    }
}
