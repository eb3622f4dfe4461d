/*
 * OK handler for the debug-only dialog of showVersionDialog. A click dismisses the dialog given at
 * construction.
 */
package com.bridabex.subway;

import android.app.AlertDialog;
import android.content.DialogInterface;

final class VersionOkListener implements DialogInterface.OnClickListener {
    final AlertDialog dialog;

    public VersionOkListener(Utilities utilities, AlertDialog alertDialog) {
        this.dialog = alertDialog;
    }

    @Override
    public final void onClick(DialogInterface dialog2, int which) {
        this.dialog.dismiss();
    }
}
