/*
 * Wraps NotificationManager so callers build a notification with the app's icon, then show, update
 * or cancel it by id. Showing again with the same id replaces the earlier notification, and
 * setOnlyAlertOnce keeps those repeated updates silent.
 */
package com.dranolio.reading.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.dranolio.reading.R;

/**
 * Builds, shows and cancels the app's notifications (the APK download progress). On API 26+ they
 * go to one low-importance channel, created in the constructor.
 */
public class NotificationHelper {

    private static final String CHANNEL_ID = "download";

    private final Context context;
    private final NotificationManager manager;

    public NotificationHelper(Context context) {
        this.context = context;
        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Every helper creates the channel again; the platform keeps a single channel per id.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
            manager.createNotificationChannel(channel);
        }
    }

    public Notification.Builder buildNotification(String title, String content) {
        Notification.Builder builder;
        // Before API 26 there are no channels, so the builder constructor without a channel id is
        // used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        return builder.setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(content)
                .setOnlyAlertOnce(true);
    }

    public void showNotification(int id, Notification.Builder builder) {
        // build() runs on every call, so a caller can change the progress on one builder and post
        // it again under the same id.
        manager.notify(id, builder.build());
    }

    public void cancelNotification(int id) {
        manager.cancel(id);
    }
}
