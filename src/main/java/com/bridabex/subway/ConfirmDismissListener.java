/*
 * Handler that showConfirmDialog attaches to its positive button. A click dismisses the dialog
 * given at construction, and no caller listener is notified.
 */
package com.bridabex.subway;

import android.app.AlertDialog;
import android.content.DialogInterface;

final class ConfirmDismissListener implements DialogInterface.OnClickListener {
    final AlertDialog dialog;

    public ConfirmDismissListener(Utilities utilities, AlertDialog alertDialog) {
        this.dialog = alertDialog;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.dialog.dismiss();
    }
}
