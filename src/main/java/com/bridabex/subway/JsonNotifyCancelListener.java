/*
 * Cancel handler for the notify dialog of showJsonNotifyDialog. A click dismisses the stored
 * dialog, sends no request and leaves the typed email unused.
 */
package com.bridabex.subway;

import android.app.AlertDialog;
import android.content.DialogInterface;

final class JsonNotifyCancelListener implements DialogInterface.OnClickListener {
    final AlertDialog dialog;

    public JsonNotifyCancelListener(Utilities utilities, AlertDialog alertDialog) {
        this.dialog = alertDialog;
    }

    @Override
    public final void onClick(DialogInterface dialog2, int which) {
        this.dialog.dismiss();
    }
}
