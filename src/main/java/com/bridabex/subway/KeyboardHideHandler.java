/*
 * Hides the soft keyboard for an activity when it receives message 1, as sent by
 * DeviceHelper.dismissKeyboard; other message codes are ignored.
 */
package com.bridabex.subway;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.inputmethod.InputMethodManager;

final class KeyboardHideHandler extends Handler {
    Activity activity;
    public KeyboardHideHandler(Activity a) {
        super();
        this.activity = a;
    }

    public final void handleMessage(Message msg) {
        if(msg.what == 1) {
            Activity a = this.activity;
            InputMethodManager InputMethodManager = (InputMethodManager)a.getSystemService(Context.INPUT_METHOD_SERVICE);
            if(a != null) {
                if(a.findViewById(android.R.id.content) != null) {
                    // The keyboard is hidden only when the content view is attached to a window
                    // and so has a token.
                    if(a.findViewById(android.R.id.content).getWindowToken() != null) {
                        InputMethodManager.hideSoftInputFromWindow(a.findViewById(android.R.id.content).getWindowToken(), 0);
                    }
                }
            }
        }
    }
}
