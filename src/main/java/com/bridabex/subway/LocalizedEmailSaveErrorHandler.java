/*
 * Plays the same role as EmailSaveErrorHandler, but for showJsonNotifyDialog. On a message whose
 * what is 0 it shows the server-error alert with its title and text passed through
 * Localizer.translate. Each of those calls gets the English text as both key and fallback. Other
 * message codes are ignored.
 */
package com.bridabex.subway;

import android.app.Activity;
import android.os.Message;

import com.bridabex.subway.service.Localizer;

final class LocalizedEmailSaveErrorHandler extends WeakActivityHandler {
    final Activity activity;

    public LocalizedEmailSaveErrorHandler(Utilities utilities, Activity activityParam, Activity activityParam2) {
        super(activityParam);
        this.activity = activityParam2;
    }

    @Override
    public final void handleActivityMessage(Message message) {
        if (message.what == 0) {
            Utilities.getInstance().showAlertMessage(this.activity, Localizer.translate("Server Error","Server Error"), Localizer.translate("Unable to save email for future notification.","Unable to save email for future notification."));
        }
    }
}
