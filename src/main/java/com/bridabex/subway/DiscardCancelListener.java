/*
 * Handler for the Cancel button of showDiscardDialog. A click just dismisses that dialog and
 * leaves the item being built untouched.
 */
package com.bridabex.subway;

import android.app.AlertDialog;
import android.content.DialogInterface;

final class DiscardCancelListener implements DialogInterface.OnClickListener {
    final AlertDialog dialog;

    public DiscardCancelListener(Utilities utilities, AlertDialog alertDialog) {
        this.dialog = alertDialog;
    }

    @Override
    public final void onClick(DialogInterface dialog2, int which) {
        this.dialog.dismiss();
    }
}
