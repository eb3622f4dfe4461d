/*
 * Runs work on its own thread in three stages: onPreExecute on the thread that calls start,
 * doInBackground on the new thread, then onPostExecute posted to the activity's UI thread.
 */
package com.bridabex.subway;

import android.app.Activity;

import com.bridabex.subway.utility.Logger;

public abstract class BackgroundTask extends Thread {
    String taskName;
    Activity activity;
    public BackgroundTask(String taskNameArg, Activity activityArg) {
        super();
        this.activity = activityArg;
        this.setName(taskNameArg);
        this.taskName = taskNameArg;
    }

    public abstract void onPreExecute();
    public abstract void onPostExecute();
    public abstract void doInBackground();

    /**
     * Callers must use start, not run, or onPreExecute is skipped and the work stays on the
     * calling thread.
     */
    public void start() {
        if(this.activity == null) {
            // With no activity given, the one last registered through DeviceHelper.setupActivity
            // is used to reach the UI thread for onPostExecute.
            this.activity = DeviceHelper.getCurrentActivity();
        }

        Logger.logVerbose("async running onPreExecute: " + taskName);
        this.onPreExecute();
        super.start();
    }

    public void run() {
        Logger.logVerbose("async running doInBackground: " + taskName);
        this.doInBackground();
        super.run();
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                Logger.logVerbose("async running onPostExecute: " + taskName);
                onPostExecute();
            }
        });
    }
}
