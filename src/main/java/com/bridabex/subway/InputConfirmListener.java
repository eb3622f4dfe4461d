/*
 * Checks the text typed into showInputDialog's field against an expected string when its button is
 * clicked. It then forwards the click to one of two View listeners, depending on whether the two
 * strings match exactly. It never calls dismiss itself, so closing the dialog is left to the
 * dialog or to those listeners.
 */
package com.bridabex.subway;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

final class InputConfirmListener implements DialogInterface.OnClickListener {
    final AlertDialog dialog;
    final View.OnClickListener matchListener;
    final View.OnClickListener mismatchListener;
    final EditText text;
    final String expected;

    public InputConfirmListener(Utilities utilities, EditText editText, String testValidation, View.OnClickListener okListener, AlertDialog alertDialog, View.OnClickListener cancelListener) {
        this.text            = editText;
        this.expected        = testValidation;
        this.matchListener  = okListener;
        this.dialog          = alertDialog;
        this.mismatchListener = cancelListener;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The comparison is case- and whitespace-sensitive. With expected "DELETE", typing
        // "delete" or "DELETE " takes the mismatch path, and a null expected never matches.
        if (this.text.getText().toString().equals(this.expected)) {
            // Both listeners receive the positive button's view, even though showInputDialog
            // attaches this handler to the negative button.
            this.matchListener.onClick(this.dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        } else {
            this.mismatchListener.onClick(this.dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        }
    }
}
