/*
 * Button handler for the single OK button that showAlertMessage builds. A click dismisses the
 * dialog passed in at construction and does nothing else.
 */
package com.bridabex.subway;

import android.app.AlertDialog;
import android.content.DialogInterface;

final class AlertOkListener implements DialogInterface.OnClickListener {
    final AlertDialog dialog;

    public AlertOkListener(Utilities utilities, AlertDialog alertDialog) {
        this.dialog = alertDialog;
    }

    @Override
    public final void onClick(DialogInterface dialog2, int which) {
        this.dialog.dismiss();
    }
}
