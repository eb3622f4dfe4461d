package com.bridabex.subway.utility;

import android.app.Activity;
import android.os.Handler;

/**
 * Handler whose subclasses react to activity state changes of an Activity.
 */
public abstract class ActivityHandler extends Handler {

   /**
    * Implementations receive the Activity and whether the state is being switched on or off.
    */
   public abstract void handleActivity(Activity activity, boolean turnOn);

}
