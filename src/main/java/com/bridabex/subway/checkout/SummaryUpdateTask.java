package com.bridabex.subway.checkout;

import java.util.TimerTask;

/**
 * Calls checkRefreshTimeout directly on the Timer's thread, without switching to the UI thread.
 */
final class SummaryUpdateTask extends TimerTask
{
  final CheckoutSummaryActivity activity;

  SummaryUpdateTask(CheckoutSummaryActivity activity)
  {
    this.activity = activity;
  }

  SummaryUpdateTask(CheckoutSummaryActivity activity, byte ignored)
  {
    this(activity);
  }

  public final void run()
  {
	  this.activity.checkRefreshTimeout();
  }
}
