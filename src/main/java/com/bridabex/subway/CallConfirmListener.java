/*
 * Handles the Call button of the prompt that callStore builds. On a click it starts a call intent
 * for the stored store's phone number, then dismisses the stored dialog.
 */
package com.bridabex.subway;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.bridabex.subway.entities.StoreEntity;

final class CallConfirmListener implements DialogInterface.OnClickListener {
    final Activity activity;
    final StoreEntity entity;
    final AlertDialog dialog;

    public CallConfirmListener(Utilities utilities, StoreEntity storeEntity, Activity activity2, AlertDialog alertDialog) {
        this.entity     = storeEntity;
        this.activity = activity2;
        this.dialog = alertDialog;
    }

    @Override
    public final void onClick(DialogInterface di, int which) {
        // ACTION_CALL places the call directly instead of opening the dialer. Android only allows
        // this when the app holds call permission; otherwise startActivity throws a
        // SecurityException.
        Intent intent = new Intent("android.intent.action.CALL");
        // The number is read from the entity at click time, not the "Not Available" text that
        // callStore shows. A phoneNumber of 5551234 gives the URI tel:5551234.
        intent.setData(Uri.parse("tel:" + this.entity.phoneNumber));
        this.activity.startActivity(intent);
        this.dialog.dismiss();
    }
}
