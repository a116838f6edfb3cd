/*
 * Robolectric tests of AppActivity's static calls from the game. They cover the true time read
 * from a local chronyd NTP server, remote config values and their realtime updates reaching the
 * shadowed native side, analytics events dropped until doInitialize with a stable instance id, and
 * preference values written to the log. Each test starts from the activity that Launch.launch()
 * returns.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.preference.PreferenceManager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.ConfigUpdate;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.cocos2dx.shadows.ShadowAppActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class TimeConfigAnalyticsTest {

    private AppActivity activity;

    @Before
    public void launch() throws Exception {
        activity = Launch.launch();
    }

    @Test
    public void trueTimeComesFromTheNtpServer() throws Exception {
        // The true time must read 0 before any NTP server has answered.
        assertEquals(0, AppActivity.getTrueTime());

        // The NTP server on this machine that the truetime.ntp.server setting points at.
        Process server = new ProcessBuilder("/usr/sbin/chronyd", "-f", "stubs/chrony.conf", "-x", "-d")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        try {
            long time = 0;
            // Polls up to 100 times at 200 ms each, about 20 seconds, until a nonzero time
            // arrives.
            for(int tries = 0; tries < 100 && time == 0; tries++) {
                Thread.sleep(200);
                time = AppActivity.getTrueTime();
            }
            // getTrueTime is compared in seconds with a 5 second margin, so a value of 1700000003
            // passes against a clock reading of 1700000000.
            assertEquals(System.currentTimeMillis() / 1000, time, 5);
        } finally {
            server.destroy();
            // Blocks until chronyd has exited, so the server does not outlive the test.
            server.waitFor();
        }
    }

    @Test
    public void remoteConfigAndItsUpdatesReachTheGame() {
        FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
        config.serverValues.put("new_app_id", "com.other.game");
        config.serverValues.put("new_app_name", "Other Game");
        // Called twice on purpose: the single update listener asserted below shows that a second
        // call does not register another listener.
        AppActivity.getRemoteConfig();
        AppActivity.getRemoteConfig();
        // Runs the work posted to the main looper before the values handed to the game are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        // Type 1 carries new_app_id and type 2 carries new_app_name.
        assertEquals("com.other.game", ShadowAppActivity.remoteConfig.get(1));
        assertEquals("Other Game", ShadowAppActivity.remoteConfig.get(2));
        assertEquals(1, config.updateListeners.size());

        config.serverValues.put("new_app_name", "Other Game 2");
        // The stub does not push updates itself, so the test calls the kept listener as a realtime
        // update would.
        config.updateListeners.get(0).onUpdate(new ConfigUpdate());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Other Game 2", ShadowAppActivity.remoteConfig.get(2));
    }

    // The game asks from its own thread while the main thread runs the task's listener.
    private static String instanceIdFromGameThread() throws Exception {
        FutureTask<String> request = new FutureTask<>(AppActivity::getAnalyticsInstanceId);
        new Thread(request).start();
        // Idles the main looper up to 1000 times at 5 ms each, about 5 seconds, so a listener that
        // the game thread waits on can run.
        for(int tries = 0; tries < 1000 && !request.isDone(); tries++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // Rethrows, wrapped in an ExecutionException, anything getAnalyticsInstanceId threw.
        return request.get();
    }

    @Test
    public void analyticsLogsEventsAndKeepsItsInstanceId() throws Exception {
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(activity);
        // The analytics object is a shared singleton, so events from earlier tests are cleared
        // first.
        analytics.loggedEvents.clear();
        AppActivity.logEventCustom("before_initialize");
        assertTrue(analytics.loggedEvents.isEmpty());

        AppActivity.doInitialize();
        AppActivity.logEventCustom("stage_clear");
        assertEquals(List.of("stage_clear"), analytics.loggedEvents);

        String id = instanceIdFromGameThread();
        assertFalse(id.isEmpty());
        // A second request must return the same id.
        assertEquals(id, instanceIdFromGameThread());
    }

    @Test
    public void preferenceValuesAreLogged() {
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("name", "Island").putInt("level", 3).commit();
        // True reads the key as a string, where a missing key logs NULL; false reads it as an int,
        // where a missing key logs -1.
        AppActivity.showContentByKey("name", true);
        AppActivity.showContentByKey("level", false);
        AppActivity.showContentByKey("missing", true);
        AppActivity.showContentByKey("missing", false);

        List<String> logs = ShadowLog.getLogsForTag("AppActivity").stream().map(log -> log.msg).collect(Collectors.toList());
        assertTrue(logs.containsAll(List.of("name: Island", "level: 3", "missing: NULL", "missing: -1")));
    }
}
