/*
 * Handler for the positive button of showInputDialog. It only dismisses the dialog and never
 * checks the typed text.
 */
package com.bridabex.subway;

import android.app.AlertDialog;
import android.content.DialogInterface;

final class InputDismissListener implements DialogInterface.OnClickListener {
    final AlertDialog dialog;

    public InputDismissListener(Utilities utilities, AlertDialog alertDialog) {
        this.dialog = alertDialog;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.dialog.dismiss();
    }
}
