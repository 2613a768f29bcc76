/*
 * A broadcast receiver that posts one high-priority notification which opens MainActivity. If
 * ViewUtils reports the skip flag as set, it posts nothing and clears the flag instead. A skip
 * therefore suppresses exactly one broadcast, and the next one notifies again.
 */
package com.ixnelia.comicmemescarttonmaker.uttils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.ixnelia.comicmemescarttonmaker.MainActivity;
import com.ixnelia.comicmemescarttonmaker.R;

public class ComicNotification extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // A ViewUtils instance is built with this context before the static flag calls below, and
        // the instance itself is not kept.
        new ViewUtils(context);
        if (!ViewUtils.isNotificationSkipped()) {
            try {
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                Intent mainIntent = new Intent(context, MainActivity.class);
                mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // FLAG_IMMUTABLE is demanded for pending intents on newer Android versions.
                // FLAG_UPDATE_CURRENT makes a repeat with request code 0 update the existing
                // intent rather than add a second one.
                PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                // Notification channels exist only from API 26, and posting to a channel that was
                // never created shows nothing there.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationChannel notificationChannel = new NotificationChannel("default", "Channel name", NotificationManager.IMPORTANCE_HIGH);
                    notificationChannel.setDescription("Channel description");
                    notificationManager.createNotificationChannel(notificationChannel);
                }
                // The channel id here has to match the "default" id used to create the channel
                // above.
                NotificationCompat.Builder notification = new NotificationCompat.Builder(context, "default");
                notification.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher));
                notification.setSmallIcon(R.drawable.img_notification);
                notification.setContentTitle(context.getResources().getString(R.string.app_name));
                notification.setContentText("Create amazing photo using this app");
                notification.setPriority(NotificationCompat.PRIORITY_HIGH);
                notification.setAutoCancel(true);
                notification.setWhen(System.currentTimeMillis());
                notification.setContentIntent(pendingIntent);
                // The fixed id 101 means each new broadcast replaces the earlier notification
                // instead of stacking another one.
                notificationManager.notify(101, notification.build());
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Clearing the flag here is what limits a skip to one broadcast.
            ViewUtils.setNotificationSkipped(context, false);
        }

    }
}
