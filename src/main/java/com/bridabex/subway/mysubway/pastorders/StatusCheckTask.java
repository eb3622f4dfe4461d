/*
 * Timer task that runs on the Timer's background thread, switches to the activity's UI thread and
 * logs the timestamp it was created with.
 */
package com.bridabex.subway.mysubway.pastorders;

import android.app.Activity;

import com.bridabex.subway.utility.Logger;

import java.util.Date;
import java.util.TimerTask;

final class StatusCheckTask extends TimerTask {
  Date timestamp;
  private Activity activity;

  StatusCheckTask(final Date timestamp, final Activity activity) {
    this.timestamp = timestamp;
    this.activity = activity;
  }

  public final void run() {
    activity.runOnUiThread(new Runnable() {
      public void run() {
        Logger.logVerbose(String.format("checkStatus: userInfo= %s", timestamp.toLocaleString()));
      }
    });
  }
}
