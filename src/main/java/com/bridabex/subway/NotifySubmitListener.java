/*
 * Submits the email-notify request from showEmailNotifyDialog. On a click it dismisses the dialog,
 * then passes the typed address, the two stored strings and the error Handler to
 * RestServiceClient.notifyByEmailAsync.
 */
package com.bridabex.subway;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.widget.EditText;

import com.bridabex.subway.service.RestServiceClient;

final class NotifySubmitListener implements DialogInterface.OnClickListener {
    /**
     * body holds the operationStoreId argument of showEmailNotifyDialog, and subject holds its
     * operationAreaIdentifier. They are sent as the third and second arguments.
     */
    final String body;
    final Handler handler;
    final AlertDialog dialog;
    final EditText text;
    final String subject;

    public NotifySubmitListener(Utilities utilities, AlertDialog alertDialog, EditText editText, String string, String string2, Handler handler2) {
        this.dialog   = alertDialog;
        this.text = editText;
        this.subject = string;
        this.body = string2;
        this.handler     = handler2;
    }

    @Override
    public final void onClick(DialogInterface di, int which) {
        // The text is read after dismissal; the EditText still holds its content. Any failure is
        // reported later through the Handler, not through a return value.
        this.dialog.dismiss();
        RestServiceClient.notifyByEmailAsync(this.text.getText().toString(),
                this.subject,
                this.body,
                this.handler);
    }
}
