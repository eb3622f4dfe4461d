package com.bridabex.subway;

import android.app.Activity;
import android.app.Dialog;

import com.bridabex.subway.service.Localizer;
import com.bridabex.subway.utility.Logger;

/**
 * A worker thread that covers the screen with the in-progress overlay while its run() works.
 * start() must be called on the UI thread; the overlay goes to the activity's parent when it has
 * one and is dismissed on the UI thread once run() has returned.
 */
public class OverlayThread extends Thread {
    private final Activity activity;

    public OverlayThread(String name, Activity activity) {
        super(name);
        this.activity = activity;
    }

    @Override
    public synchronized void start() {
        final Activity host = (activity.getParent() != null) ? activity.getParent() : activity;
        final Dialog overlay = Utilities.showInProgressDialog(host, Localizer.translate("Loading...", "Loading..."));
        super.start();
        new Thread(getName() + "-overlay") {
            @Override
            public void run() {
                try {
                    OverlayThread.this.join();
                } catch (InterruptedException e) {
                    Logger.logWarn("OverlayThread interrupted: %s", e);
                }
                host.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (overlay.isShowing()) {
                            overlay.dismiss();
                        }
                    }
                });
            }
        }.start();
    }
}
