/*
 * Wraps a View.OnClickListener for showSingleButtonDialog. When the button is clicked it calls
 * that listener with the view from getButton(-1), and -1 is DialogInterface.BUTTON_POSITIVE.
 */
package com.bridabex.subway;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

final class PositiveDelegateListener implements DialogInterface.OnClickListener {
    final AlertDialog dialog;
    final View.OnClickListener listener;

    public PositiveDelegateListener(Utilities utilities, View.OnClickListener okListener, AlertDialog alertDialog) {
        this.listener = okListener;
        this.dialog = alertDialog;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.listener.onClick(this.dialog.getButton(-1));
    }
}
