/*
 * Thin static wrappers that keep version-specific Android calls out of AppActivity: channel
 * creation, system service lookup, and setting the display cutout mode.
 */
package org.cocos2dx.cpp;

import android.app.NotificationChannel;
import android.view.WindowManager;

// Wrappers for APIs not available on every supported Android version.
public final class AppActivityApiHelper
{
    // 26.
    public static NotificationChannel createNotificationChannel(String channelId, CharSequence channel_name, int importance)
    {
        return new NotificationChannel(channelId, channel_name, importance);
    }

    public static Object getSystemService(AppActivity activity, Class c)
    {
        return activity.getSystemService(c);
    }

    public static void setLayoutInDisplayCutoutMode(WindowManager.LayoutParams lp, int val) {
        // Takes effect only once the caller passes lp back to setAttributes, as onCreate does.
        lp.layoutInDisplayCutoutMode = val;
    }
}
