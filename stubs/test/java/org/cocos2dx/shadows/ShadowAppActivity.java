// Stand-in for the game's C++ side (not part of this project): a Robolectric shadow of
// AppActivity's six native methods that keeps the state the game would keep.
package org.cocos2dx.shadows;

import org.cocos2dx.cpp.AppActivity;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.util.HashMap;
import java.util.Map;

@Implements(AppActivity.class)
public class ShadowAppActivity extends ShadowActivity {

    /** The game's answers: the user's consent and whether the user is under CCPA. */
    public static boolean consent = false;
    public static boolean ccpaUser = false;
    public static boolean notificationPermissionRequested = false;
    /** The remote config values handed to the game, by type. */
    public static final Map<Integer, String> remoteConfig = new HashMap<>();
    public static int rewards = 0;

    @Implementation
    public static boolean hasConsent() {
        return consent;
    }

    @Implementation
    public static boolean isCCPAUser() {
        return ccpaUser;
    }

    @Implementation
    public static void processRemoteConfig(int type, String value) {
        remoteConfig.put(type, value);
    }

    @Implementation
    public static void finishMovieAd() {
        rewards++;
    }

    @Implementation
    public static boolean isNotificationPermissionRequested() {
        return notificationPermissionRequested;
    }

    @Implementation
    public static void requestedNotificationPermission() {
        notificationPermissionRequested = true;
    }
}
