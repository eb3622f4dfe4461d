/*
 * Handler that showAlertWithHandler puts on its negative button. A click dismisses the dialog and
 * then posts an empty message with what = 1 to the caller's Handler.
 */
package com.bridabex.subway;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;

final class DismissAndSendOneListener implements DialogInterface.OnClickListener {
    final AlertDialog dialog;
    final Handler handler;

    public DismissAndSendOneListener(Utilities utilities, AlertDialog alertDialog, Handler handler2) {
        this.dialog = alertDialog;
        this.handler = handler2;
    }

    @Override
    public final void onClick(DialogInterface di, int which) {
        this.dialog.dismiss();
        // The receiving Handler can only tell the buttons apart by this code: 1 here, 0 from the
        // positive button.
        this.handler.sendEmptyMessage(1);
    }
}
