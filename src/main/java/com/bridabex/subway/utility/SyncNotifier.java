/*
 * Shows a system notification while a sync runs and clears it when the sync stops, through one
 * lazily created instance tied to the application context. setSyncing acts only on a change of
 * state. Turning it on posts notification id 0 if the network is reachable. Turning it off cancels
 * all of the app's notifications, then again four seconds later unless syncing has restarted. The
 * static showNotification posts a text notification that opens the main activity, under the same
 * id 0, so it and the sync notification replace each other.
 */
package com.bridabex.subway.utility;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.bridabex.subway.R;
import com.bridabex.subway.SubwayApplication;
import com.bridabex.subway.SubwayMainActivity;
import com.bridabex.subway.service.ReachabilityManager;

/**
 * Class intended to be used while a sync operation is running.
 * Shows an ongoing notification while data is being synchronized.
 */
public final class SyncNotifier {

    NotificationManager notificationManager;
    Notification notification;
    boolean syncing = false;
    static SyncNotifier instance = null;
    PendingIntent pendingIntent;

    /**
     * Private, so instances come only from getInstance; the PendingIntent made here is later
     * attached as the sync notification's content intent.
     */
    private SyncNotifier(final Context context) {

        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notification = new Notification(R.drawable.notification_icon_interpolator, null, System.currentTimeMillis());
        pendingIntent = PendingIntent.getService(context, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE);
    }

    public static SyncNotifier getInstance() {
        if (instance == null) {
            instance = new SyncNotifier(SubwayApplication.getAppContext());
        }
        return instance;
    }

    public synchronized void setSyncing(final boolean privateSyncing) {
        // Repeated calls with the same value do nothing, since each branch requires the argument
        // to differ from syncing.
        if (privateSyncing && !syncing) {
            syncing = true;
            // When the network is unreachable, syncing still becomes true but nothing is shown.
            if (ReachabilityManager.isReachable()) {
                notification = new Notification(R.drawable.notification_icon_interpolator, " ", 134217728L);
                Notification.Builder builder = new Notification.Builder(SubwayApplication.getAppContext());
                builder.setContentTitle("Subway Ordering Application");
                builder.setContentText("Sync in process");
                builder.setContentIntent(pendingIntent);
                builder.setSmallIcon(R.drawable.notification_icon_interpolator);
                // The builder's result replaces the Notification made just above, so only the
                // builder settings and FLAG_ONLY_ALERT_ONCE take effect.
                notification = builder.build();
                notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
                notificationManager.notify(0, notification);
            }
        } else if (!privateSyncing && syncing) {
            syncing = false;

            NotificationManager notificationManager = (NotificationManager) SubwayApplication.getAppContext()
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            // cancelAll removes every notification of the app, including one posted by
            // showNotification.
            notificationManager.cancelAll();

            // clear the notifications again after a short delay
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(4000);
                    } catch (InterruptedException ignored) {
                    }
                    // Locking the instance lets this delayed check see a setSyncing(true) made
                    // during the wait, and in that case the new sync notification is kept.
                    synchronized (SyncNotifier.this) {
                        if (!syncing) {
                            NotificationManager notificationManager = (NotificationManager) SubwayApplication.getAppContext()
                                    .getSystemService(Context.NOTIFICATION_SERVICE);
                            notificationManager.cancelAll();
                            syncing = false;
                        }
                    }
                }
            }).start();

        }
    }

    public static void showNotification(final Context context, final String text) {
        long currentTime = System.currentTimeMillis();

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = new Notification(R.drawable.notification_icon_interpolator, text, currentTime);

        String title = context.getString(R.string.app_name);

        Intent intent = new Intent(context, SubwayMainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent activity = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = new Notification.Builder(context);
        builder.setAutoCancel(true);
        builder.setContentTitle(title);
        builder.setContentText(text);
        builder.setSmallIcon(R.drawable.notification_icon_interpolator);
        builder.setContentIntent(activity);
        // Ongoing keeps the notification from being swiped away; auto-cancel still clears it when
        // tapped.
        builder.setOngoing(true);
        notification = builder.build();
        notificationManager.notify(0, notification);
    }
}
