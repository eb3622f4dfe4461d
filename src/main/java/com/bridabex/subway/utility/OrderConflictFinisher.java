/*
 * Closes the activity with a slide-down transition and, when a handler is set, posts whether the
 * order conflict was cancelled or accepted.
 */
package com.bridabex.subway.utility;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import com.bridabex.subway.R;
import com.bridabex.subway.buildmeal.ConflictResult;

public final class OrderConflictFinisher extends ActivityHandler
{
  public Handler handler;

  @Override
  public final void handleActivity(Activity activity, boolean cancelled)
  {
    activity.finish();
    // Comes right after finish() so these animations replace the default ones.
    activity.overridePendingTransition(R.anim.price_and_calories_stay_in_place, R.anim.price_and_calories_translate_up_to_down);
    if (this.handler != null)
    {
      Message message = new Message();
      // The result travels only in obj; what stays 0, so receivers must read obj.
      message.obj = cancelled ? ConflictResult.OrderConflictResultCancelled : ConflictResult.OrderConflictResultAccepted;
      this.handler.sendMessage(message);
    }
  }
}
