/*
 * Base handler that holds its activity through a weak reference, so queued messages do not keep a
 * finished activity alive. Messages are passed to handleActivityMessage only while the activity
 * has not been collected, and are dropped after that.
 */
package com.bridabex.subway;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

public abstract class WeakActivityHandler extends Handler {
    public final WeakReference<Activity> activityRef;
    public WeakActivityHandler(Activity activ) {
        super();
        this.activityRef = new WeakReference<Activity>(activ);
    }

    public void handleMessage(Message msg) {
        Activity activ = this.activityRef.get();
        if(activ != null) {
            // Subclasses get only the message and must read activityRef again themselves; it can
            // be cleared between this check and that read.
            this.handleActivityMessage(msg);
        }
    }

    public abstract void handleActivityMessage(Message message);
}
