/*
 * Builds and posts a local notification when its scheduled broadcast arrives. It reads the id,
 * message text and sound choice from the intent extras, and a tap on the notification opens
 * AppActivity and dismisses it.
 */
package com.kazuyakamioka.common;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.kazuyakamioka.catisle.R;

import org.cocos2dx.cpp.AppActivity;

/**
 * Posts the local notification that AppActivity.scheduleLocalNotification set an alarm for; the
 * extras are the ones AppActivity.getPendingIntent puts.
 */
public class LocalNotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        int id = intent.getIntExtra("notification_id", 0);

        // A tap opens the game.
        Intent open = new Intent(context, AppActivity.class);
        // The notification id doubles as the request code, so each id gets its own PendingIntent,
        // and FLAG_UPDATE_CURRENT refreshes one already held for that id.
        PendingIntent content = PendingIntent.getActivity(context, id, open, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, context.getString(R.string.default_notification_channel_id))
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(intent.getStringExtra("message"))
                .setContentIntent(content)
                .setAutoCancel(true);
        if(intent.getBooleanExtra("sound", false)) {
            builder.setDefaults(Notification.DEFAULT_SOUND);
        }
        // Posting under the same id replaces an earlier notification with that id, and a missing
        // id extra falls back to 0.
        NotificationManagerCompat.from(context).notify(id, builder.build());
    }
}
