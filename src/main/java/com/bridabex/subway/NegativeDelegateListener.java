/*
 * Adapts a View.OnClickListener to a dialog button. On a click it calls the wrapped listener with
 * the dialog's negative button view. showConfirmDialog uses it so that callers only have to supply
 * a View listener.
 */
package com.bridabex.subway;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

final class NegativeDelegateListener implements DialogInterface.OnClickListener {
    final AlertDialog dialog;
    final View.OnClickListener listener;

    public NegativeDelegateListener(Utilities utilities, View.OnClickListener okListener, AlertDialog alertDialog) {
        this.listener    = okListener;
        this.dialog      = alertDialog;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // -2 is DialogInterface.BUTTON_NEGATIVE, so the listener always gets the negative button,
        // whichever button was pressed.
        this.listener.onClick(this.dialog.getButton(-2));
    }
}
