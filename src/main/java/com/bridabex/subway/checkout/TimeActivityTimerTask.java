/*
 * On each run, calls TimeActivity.access$5200 with its activity directly on the Timer's background
 * thread; the byte constructor just delegates.
 */
package com.bridabex.subway.checkout;

import java.util.TimerTask;

final class TimeActivityTimerTask extends TimerTask
{
  final TimeActivity activity;

  private TimeActivityTimerTask(TimeActivity activity)
  {
    this.activity = activity;
  }

  TimeActivityTimerTask(TimeActivity timeactivity, byte byte0)
  {
    this(timeactivity);
  }

  public final void run()
  {
    TimeActivity.access$5200(activity);
  }
}
