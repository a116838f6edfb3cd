/*
 * Robolectric tests of AppActivity start-up and shutdown. They cover a full launch with
 * initialization, the effects of pause and destroy, and the device, locale and time zone values
 * AppActivity reports. The first and last tests go through Launch, which resets static state,
 * while the pause test builds the activity directly.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;
import android.os.Looper;
import android.os.Process;
import android.view.WindowManager;

import com.google.android.gms.ads.MobileAds;
import com.ironsource.mediationsdk.IronSource;
import com.kazuyakamioka.catisle.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;

import java.util.TimeZone;

// The start: launches AppActivity as Android would, initializes as the game does, and prints
// what the launch produced.
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launch() throws Exception {
        AppActivity activity = Launch.launch();
        // No storage permission is needed from Android 10 on.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        // doInitialize posts its work, so the looper is idled before the checks; with consent not
        // applying after Launch, the ads SDK starts once.
        AppActivity.doInitialize();
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("App version: " + AppActivity.getAppVersion());
        System.out.println("Device: " + AppActivity.getDeviceName() + ", Android " + AppActivity.getOsVersionStr());
        System.out.println("Country: " + AppActivity.getUserCountry() + ", time zone: " + AppActivity.getUserTimeZone());
        System.out.println("Ads SDK started: " + (MobileAds.initializeCount > 0));
        assertEquals("1.0.0", AppActivity.getAppVersion());
        assertEquals(1, MobileAds.initializeCount);
        assertTrue(IronSource.resumed);
        // The window draws into the display cutout along the short edges, and the default
        // notification channel is silent and does not vibrate.
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES, activity.getWindow().getAttributes().layoutInDisplayCutoutMode);
        NotificationChannel channel = activity.getSystemService(NotificationManager.class).getNotificationChannel(activity.getString(R.string.default_notification_channel_id));
        assertNull(channel.getSound());
        assertFalse(channel.shouldVibrate());
    }

    @Test
    public void pauseAndDestroyEndTheProcess() {
        // Built without Launch, so static state from earlier tests is not reset here.
        ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class).setup();
        controller.pause();
        // Pausing the activity pauses IronSource.
        assertFalse(IronSource.resumed);
        controller.stop().destroy();
        // Destroying the activity kills the app's own process.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void appAndDeviceInfo() throws Exception {
        RuntimeEnvironment.setQualifiers("fr-rFR");
        // The JVM default zone is shared with later tests, so the machine's zone is saved here and
        // put back once the zone has been read.
        TimeZone machineZone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        Launch.launch();

        // The country comes from the FR region of the locale qualifier.
        assertEquals("FR", AppActivity.getUserCountry());
        assertEquals("Asia/Tokyo", AppActivity.getUserTimeZone());
        TimeZone.setDefault(machineZone);
        assertEquals(Build.MANUFACTURER + " " + Build.MODEL, AppActivity.getDeviceName());
        assertEquals(Build.VERSION.RELEASE, AppActivity.getOsVersionStr());
        // The test expects both safe-area offsets to be 0 in the Robolectric window.
        assertEquals(0f, AppActivity.getSafeareaTopY(), 0f);
        assertEquals(0f, AppActivity.getSafeareaBottomY(), 0f);
    }
}
