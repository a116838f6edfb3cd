/*
 * Resets AppActivity's private static fields by reflection, along with the static fields of the
 * SDK classes and ShadowAppActivity. It then builds the activity through setup, so it is created,
 * started and resumed.
 */
package org.cocos2dx.cpp;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.ump.ConsentInformation;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.cocos2dx.shadows.ShadowAppActivity;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicBoolean;

// Launches AppActivity as Android does, after putting back the static state that earlier tests
// left in AppActivity, the game's side and the services.
final class Launch {

    /**
     * Names of AppActivity's static boolean fields, each set back to false; a name that
     * AppActivity does not declare makes launch throw NoSuchFieldException.
     */
    private static final String[] FLAGS = { "start_ump_processing", "not_enough_consent_alert_showing",
            "force_restricted_data_processing", "force_non_personalized_ads", "admob_initialize_complete",
            "failed_load_reward_ad", "is_reward_ad_showing", "is_reward_ad_closed", "is_permission_requesting" };

    static AppActivity launch() throws Exception {
        for(String flag : FLAGS) {
            set(flag, false);
        }
        set("admob_reward", null);
        ((AtomicBoolean) field("isMobileAdsInitializeCalled").get(null)).set(false);
        ((AtomicBoolean) field("isAddOnConfigUpdateListenerCalled").get(null)).set(false);
        ShadowAppActivity.consent = false;
        ShadowAppActivity.ccpaUser = false;
        ShadowAppActivity.notificationPermissionRequested = false;
        ShadowAppActivity.remoteConfig.clear();
        ShadowAppActivity.rewards = 0;
        ConsentInformation.consentApplies = false;
        ConsentInformation.offline = false;
        ConsentInformation.consentStatus = ConsentInformation.ConsentStatus.UNKNOWN;
        MobileAds.initializeCount = 0;
        RewardedAd.noFill = false;
        FirebaseRemoteConfig.getInstance().serverValues.clear();
        FirebaseRemoteConfig.getInstance().updateListeners.clear();
        // Resetting comes before building, so onCreate and the later callbacks run against cleared
        // state.
        return Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    static void set(String name, Object value) throws Exception {
        field(name).set(null, value);
    }

    private static Field field(String name) throws Exception {
        // getDeclaredField looks only at AppActivity itself, not at its superclasses;
        // setAccessible opens private fields, and null works as the target because the fields are
        // static.
        Field field = AppActivity.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
