/*
 * Passes each new messaging token the platform issues to RemoteNotificationHandler as the device
 * token.
 */
package com.bridabex.subway.service;

import com.google.firebase.messaging.FirebaseMessagingService;

public class ZYFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public final void onNewToken(String token) {
        RemoteNotificationHandler.getInstance().setDeviceToken(token);
    }
}
