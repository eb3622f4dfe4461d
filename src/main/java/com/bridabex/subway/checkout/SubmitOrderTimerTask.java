/*
 * On each tick, posts SubmitOrderActivity.checkOrderStatus for its activity onto the UI thread,
 * because Timer runs tasks on a background thread; the byte constructor just delegates.
 */
package com.bridabex.subway.checkout;

import java.util.TimerTask;

final class SubmitOrderTimerTask extends TimerTask
{
  final SubmitOrderActivity activity;

  private SubmitOrderTimerTask(SubmitOrderActivity activity)
  {
    this.activity = activity;
  }

  SubmitOrderTimerTask(SubmitOrderActivity submitorderactivity, byte byte0)
  {
    this(submitorderactivity);
  }

  public final void run()
  {
    activity.runOnUiThread(new Runnable() {
      public final void run()
      {
        SubmitOrderActivity.checkOrderStatus(activity);
      }
    });
  }
}
