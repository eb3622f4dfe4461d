/*
 * Handles the OK button of an email prompt. It reads the address typed into the dialog's view,
 * closes the dialog, and for a valid address adds it to the caller's JSON payload, which it then
 * sends asynchronously with the given handler for the reply.
 */
package com.bridabex.subway;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;

import com.bridabex.subway.checkout.CheckoutValidator;
import com.bridabex.subway.service.RestServiceClient;
import com.bridabex.subway.utility.Logger;

import org.json.JSONException;
import org.json.JSONObject;

final class EmailConfirmListener implements DialogInterface.OnClickListener {
    private AlertDialog dialog;
    private JSONObject json;
    private Handler handler;
    private View view;
    public EmailConfirmListener(AlertDialog dlg, View view, Handler messageHandler, JSONObject jsonPayload) {
        super();
        this.dialog = dlg;
        this.json = jsonPayload;
        this.handler = messageHandler;
        this.view = view;
    }

    public final void onClick(DialogInterface dialog, int which) {
        EditText editText = (EditText)(this.view.findViewById(R.id.email));
        String emailAddress = editText.getText().toString();
        Logger.logVerbose("email address: " + emailAddress);
        // The dialog is dismissed before validation, so an invalid address is dropped with no
        // request and no message.
        this.dialog.dismiss();
        if (CheckoutValidator.isValidEmail(emailAddress)) {
            try {
                // This changes the caller's JSON object itself, under the key "email", replacing
                // any earlier value.
                this.json.put("email", emailAddress);
                RestServiceClient.notifyRequestAsync(this.json, this.handler);
            }
            catch(JSONException e) {
                Logger.logError("Utilities.OnAcceptCallback.onClick JSONException" + e);
            }
        }
    }
}
