/*
 * Positive-button counterpart of DismissAndSendOneListener in showAlertWithHandler. It dismisses
 * the dialog and then sends what = 0 to the supplied Handler, so the receiver knows the confirm
 * button was chosen.
 */
package com.bridabex.subway;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;

final class DismissAndSendZeroListener implements DialogInterface.OnClickListener {
    final AlertDialog dialog;
    final Handler handler;

    public DismissAndSendZeroListener(Utilities utilities, AlertDialog alertDialog, Handler handler2) {
        this.dialog = alertDialog;
        this.handler = handler2;
    }

    @Override
    public final void onClick(DialogInterface di, int which) {
        this.dialog.dismiss();
        this.handler.sendEmptyMessage(0);
    }
}
