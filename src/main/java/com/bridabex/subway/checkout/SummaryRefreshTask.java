package com.bridabex.subway.checkout;

import java.util.TimerTask;

/**
 * Runs on the Timer's thread and hands handleOrderStatus to the UI thread, where views may be
 * touched.
 */
public final class SummaryRefreshTask extends TimerTask
{
  final CheckoutSummaryActivity activity;

  public SummaryRefreshTask(CheckoutSummaryActivity activity)
  {
    this.activity = activity;
  }

  public final void run()
  {
    this.activity.runOnUiThread(new Runnable()
    {
      public final void run()
      {
        SummaryRefreshTask.this.activity.handleOrderStatus();
      }
    });
  }
}
