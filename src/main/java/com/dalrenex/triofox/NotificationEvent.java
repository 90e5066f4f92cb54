/*
 * Posts a status-bar notification whose title and ticker are the message and whose text is the
 * file's last path segment. The notification manager comes from DropFolderService.mainSvc, while
 * the builder context and pending intent use MainActivity.mThisActivity. Both statics must be set
 * before SetEvent is called. Every call uses the same notification id, so each new event replaces
 * the previous one.
 */
package com.dalrenex.triofox;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class NotificationEvent {
    public static void SetEvent(String message, String file) {

        // Keeps only the text after the last '/', for example "docs/a/report.pdf" becomes
        // "report.pdf". A name without a slash is used unchanged.
        int idx = file.lastIndexOf('/');
        if (idx != -1)
            file = file.substring(idx + 1);

        NotificationManager Notifier = (NotificationManager) (DropFolderService.mainSvc.getSystemService(Context.NOTIFICATION_SERVICE));
        Intent intent = new Intent();
        // The pending intent wraps an empty broadcast, so tapping only dismisses the notification
        // via auto-cancel. FLAG_IMMUTABLE is required for pending intents on recent Android
        // versions.
        PendingIntent pIntent = PendingIntent.getBroadcast(MainActivity.mThisActivity, 0, intent, PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder notificationBuilder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android O a channel id is required; the "Dalrenex" channel has to exist for the
            // notification to appear.
            notificationBuilder = new Notification.Builder(MainActivity.mThisActivity.getBaseContext(), "Dalrenex");
        }
        else {
            notificationBuilder = new Notification.Builder(MainActivity.mThisActivity.getBaseContext());
        }
        notificationBuilder.setAutoCancel(true)
                .setOngoing(false)
                .setTicker(message)
                .setWhen(System.currentTimeMillis())
                .setContentTitle(message)
                .setContentText(file)
                .setSmallIcon(R.drawable.ic_logo)
                .setContentIntent(pIntent);

        // A fixed id (the app_name resource) means only one such notification is shown at a time.
        Notifier.notify(R.string.app_name, notificationBuilder.build());
    }
}
