package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.ads.MobileAds;
import com.ironsource.mediationsdk.IronSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;
import android.os.Looper;

// The start: launches AppActivity as Android would, initializes as the game does, and prints
// what the launch produced.
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launch() {
        Robolectric.buildActivity(AppActivity.class).setup();
        AppActivity.doInitialize();
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("App version: " + AppActivity.getAppVersion());
        System.out.println("Device: " + AppActivity.getDeviceName() + ", Android " + AppActivity.getOsVersionStr());
        System.out.println("Country: " + AppActivity.getUserCountry() + ", time zone: " + AppActivity.getUserTimeZone());
        System.out.println("Ads SDK started: " + (MobileAds.initializeCount > 0));
        assertEquals("1.0.0", AppActivity.getAppVersion());
        assertTrue(IronSource.resumed);
        assertEquals(1, MobileAds.initializeCount);
    }
}
