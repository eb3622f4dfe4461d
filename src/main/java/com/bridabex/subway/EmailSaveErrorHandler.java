/*
 * Receives the result message of the email-notify request, which reaches it through
 * NotifySubmitListener and RestServiceClient.notifyByEmailAsync. When what is 0 it shows an
 * untranslated "Server Error" alert on the stored activity. Every other code is ignored.
 */
package com.bridabex.subway;

import android.app.Activity;
import android.os.Message;

final class EmailSaveErrorHandler extends WeakActivityHandler {
    final Activity activity;

    public EmailSaveErrorHandler(Utilities utilities, Activity activityParam, Activity activityParam2) {
        super(activityParam);
        this.activity = activityParam2;
    }

    @Override
    public final void handleActivityMessage(Message message) {
        if (message.what == 0) {
            Utilities.getInstance().showAlertMessage(this.activity, "Server Error", "Unable to save email for future notification.");
        }
    }
}
