/*
 * Turns each incoming Firebase Cloud Messaging message into one system notification. The message's
 * click action picks what a tap opens: Rabet with six data fields copied in as extras, or any
 * activity that answers the action string. That intent is wrapped in a PendingIntent and attached
 * to a builder on the "Default" channel. The notification is posted after that channel is created
 * on Android 8.0 and later, so the builder's channel id must match the created one.
 */
package com.ixbetra;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(@NonNull RemoteMessage message) {
        Intent i;
        RemoteMessage.Notification notification = message.getNotification();
        // A data-only message, or a notification without a click action, opens Rabet with its
        // data.
        String click_action = notification == null ? null : notification.getClickAction();
        // The comparison is case-sensitive, and a click action of exactly "Rabet" is handled like
        // no click action at all.
        if (click_action == null || click_action.equals("Rabet")) {
            i = new Intent(this, Rabet.class);

            // A key missing from the data map yields null, so that extra is stored as a null
            // string.
            i.putExtra("action_intent", message.getData().get("action_intent"));
            i.putExtra("open_link_type", message.getData().get("open_link_type"));
            i.putExtra("status_sound", message.getData().get("status_sound"));
            i.putExtra("put_extra_name", message.getData().get("put_extra_name"));
            i.putExtra("put_extra_value", message.getData().get("put_extra_value"));
            i.putExtra("open_link", message.getData().get("open_link"));

        } else {
            // The click action becomes the intent's action, and the system resolves it through the
            // intent filters of installed activities.
            i = new Intent(click_action);
            // If the target activity already runs in the task, the activities above it are closed.
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }

        // FLAG_ONE_SHOT lets this PendingIntent fire only once; FLAG_UPDATE_CURRENT puts this
        // message's extras in it when an untapped earlier one for the same screen still exists.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                i, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        // Set large default icon instead of notification icon for default notifications
        Bitmap icon = BitmapFactory.decodeResource(this.getResources(),
                R.mipmap.icon_default_notification);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // For a data-only message the title and text are null, so the notification shows without
        // them.
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this, "Default")
                        .setSmallIcon(R.drawable.ic_stat_notifications)
                        .setLargeIcon(icon)
                        .setContentTitle(notification == null ? null : notification.getTitle())
                        .setContentText(notification == null ? null : notification.getBody())
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Create the NotificationChannel if device needs it
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists does not change its importance.
            NotificationChannel channel = new NotificationChannel("Default",
                    "Default channel",
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
            channel.setShowBadge(true);
        }

        // The fixed id 0 makes each new message replace the previous notification instead of
        // adding another.
        notificationManager.notify(0, mBuilder.build());
        super.onMessageReceived(message);
    }
}
