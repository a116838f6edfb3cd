/*
 * Robolectric tests for local notifications and the notification permission. Scheduling sets
 * AlarmManager alarms, and firing them delivers broadcasts to LocalNotificationReceiver; the tests
 * then check what NotificationManager holds. Further tests cover cancelling, whether notifications
 * are available, the settings screens and the permission request flow with its request codes.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import org.cocos2dx.shadows.ShadowAppActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystem;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

    private AppActivity activity;
    /**
     * Shadow of the alarm manager, used to list scheduled alarms and fire them at once.
     */
    private ShadowAlarmManager alarms;
    private NotificationManager notifications;

    @Before
    public void launch() throws Exception {
        activity = Launch.launch();
        alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        notifications = activity.getSystemService(NotificationManager.class);
    }

    @Test
    public void scheduledNotificationIsPostedWhenItsAlarmFires() {
        long now = ShadowSystem.currentTimeMillis();
        // Id 1 is scheduled twice, so the later call replaces the first alarm and only two remain;
        // the message shown under id 1 is the later one.
        AppActivity.scheduleLocalNotification("first", 60.9f, true, 0, 1);
        AppActivity.scheduleLocalNotification("second", 120, false, 0, 2);
        AppActivity.scheduleLocalNotification("first again", 60, false, 0, 1);

        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        assertEquals(2, scheduled.size());
        // Integer division drops the milliseconds, so any trigger from 60 up to just under 61
        // seconds after now passes.
        assertEquals(60, (scheduled.get(0).getTriggerAtMs() - now) / 1000);
        for(ShadowAlarmManager.ScheduledAlarm alarm : scheduled) {
            // Firing an alarm sends its broadcast, and the idle then runs
            // LocalNotificationReceiver.onReceive, which posts the notification.
            alarms.fireAlarm(alarm);
        }
        shadowOf(Looper.getMainLooper()).idle();

        Notification first = shadowOf(notifications).getNotification(1);
        assertEquals("first again", first.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(activity.getString(com.kazuyakamioka.catisle.R.string.default_notification_channel_id), first.getChannelId());
        // The default channel has no sound of its own.
        assertNull(notifications.getNotificationChannel(first.getChannelId()).getSound());
        assertEquals("second", shadowOf(notifications).getNotification(2).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void unscheduleCancelsIdsZeroToThreeOnly() {
        // Id 4 is scheduled first and must survive, because unscheduleAllLocalNotification cancels
        // only ids 0 to 3.
        AppActivity.scheduleLocalNotification("kept", 60, false, 0, 4);
        for(int id = 0; id < 4; id++) {
            AppActivity.scheduleLocalNotification("cancelled", 60, false, 0, id);
        }
        AppActivity.unscheduleAllLocalNotification();

        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        assertEquals(1, scheduled.size());
        // Firing the remaining alarm posts exactly one notification, the one with id 4.
        alarms.fireAlarm(scheduled.get(0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(notifications).size());
        assertTrue(shadowOf(notifications).getNotification(4) != null);
    }

    @Test
    public void notificationAvailabilityFollowsSwitchAndChannel() {
        assertTrue(AppActivity.isAvailableNotification());
        // Turning off the app's notification switch makes notifications unavailable.
        shadowOf(notifications).setNotificationsEnabled(false);
        assertFalse(AppActivity.isAvailableNotification());
        shadowOf(notifications).setNotificationsEnabled(true);

        String channelId = activity.getString(com.kazuyakamioka.catisle.R.string.default_notification_channel_id);
        NotificationChannel channel = notifications.getNotificationChannel(channelId);
        // Recreating the channel with importance none counts as blocked, and a deleted channel
        // counts as unavailable too.
        channel.setImportance(NotificationManager.IMPORTANCE_NONE);
        notifications.createNotificationChannel(channel);
        assertFalse(AppActivity.isAvailableNotification());

        notifications.deleteNotificationChannel(channelId);
        assertFalse(AppActivity.isAvailableNotification());
    }

    @Test
    public void settingsScreensOpenForThisPackage() {
        AppActivity.goNotificationSetting();
        Intent notificationSettings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, notificationSettings.getAction());
        // The notification settings screen is addressed by EXTRA_APP_PACKAGE, while the app
        // details screen takes a package: URI.
        assertEquals(AppActivity.PACKAGE_ID, notificationSettings.getStringExtra(Settings.EXTRA_APP_PACKAGE));

        AppActivity.goPermissionSetting();
        Intent appDetails = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, appDetails.getAction());
        assertEquals("package:" + AppActivity.PACKAGE_ID, appDetails.getDataString());
    }

    @Test
    public void notificationPermissionIsRequestedOnce() {
        // The request is for POST_NOTIFICATIONS, and ShadowAppActivity records that it was made.
        AppActivity.registerRemoteNotification();
        assertTrue(ShadowAppActivity.notificationPermissionRequested);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // The game keeps its flag, so the next launch asks nothing.
        AppActivity next = Robolectric.buildActivity(AppActivity.class).setup().get();
        AppActivity.registerRemoteNotification();
        assertNull(shadowOf(next).getLastRequestedPermission());
    }

    @Test
    public void onlyTheStorageResultEndsThePermissionRequest() throws Exception {
        // The flag is set by reflection so the test starts from a pending request.
        Launch.set("is_permission_requesting", true);
        // A notification permission result leaves the flag set, and only the storage request code
        // clears it.
        activity.onRequestPermissionsResult(AppActivity.MY_PERMISSIONS_REQUEST_POST_NOTIFICATIONS,
                new String[]{ Manifest.permission.POST_NOTIFICATIONS }, new int[]{ PackageManager.PERMISSION_GRANTED });
        assertTrue(AppActivity.isPermissionRequesting());

        activity.onRequestPermissionsResult(AppActivity.MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE,
                new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, new int[]{ PackageManager.PERMISSION_GRANTED });
        assertFalse(AppActivity.isPermissionRequesting());
    }
}
