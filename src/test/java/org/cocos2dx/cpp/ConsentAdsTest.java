/*
 * Robolectric tests for the consent and ad flow in AppActivity. Each test sets static fields on
 * the SDK classes and IABTCF_ strings in the default preferences, calls AppActivity's static entry
 * points, runs the main looper, then checks which SDKs started and what consent each ad network
 * and Firebase Analytics received. The @Before step relaunches the activity through Launch, which
 * clears the static state left by earlier tests. Helpers build the bit strings a consent form
 * writes, and later tests edit single keys of them to show which rule each part feeds.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import com.applovin.sdk.AppLovinPrivacySettings;
import com.facebook.ads.AdSettings;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.ump.ConsentInformation;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.analytics.FirebaseAnalytics.ConsentStatus;
import com.google.firebase.analytics.FirebaseAnalytics.ConsentType;
import com.ironsource.mediationsdk.IronSource;
import com.unity3d.ads.metadata.MetaData;

import org.cocos2dx.shadows.ShadowAppActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ConsentAdsTest {

    private AppActivity activity;
    /**
     * The default shared preferences, where the consent form's IABTCF_ strings are written and
     * where the tests expect AppActivity to read them.
     */
    private SharedPreferences preferences;

    @Before
    public void launch() throws Exception {
        activity = Launch.launch();
        preferences = PreferenceManager.getDefaultSharedPreferences(activity);
    }

    private static void idle() {
        // Runs every task queued on the main looper; work that AppActivity posts to the main
        // thread, such as SDK completions and dialogs, only happens here, so assertions about it
        // need an idle first.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // A bit string of the given length with '1' at the given 1-based positions.
    private static String bits(int length, int... ones) {
        char[] chars = new char[length];
        Arrays.fill(chars, '0');
        for(int one : ones) {
            // Positions are 1-based, so each one is shifted down by one; bits(10, 2, 7, 9, 10)
            // gives 0100001011, and a position above length throws ArrayIndexOutOfBoundsException.
            chars[one - 1] = '1';
        }
        return new String(chars);
    }

    // What a consent form writes when the user gives enough consent (no ad personalization).
    private void giveEnoughConsent() {
        // Purpose consents carry only bit 1, which leaves ad personalization denied in the tests
        // that use this; consentRulesNeedEveryPart adds bits 3 and 4 to grant it.
        preferences.edit()
                .putString("IABTCF_VendorConsents", bits(755, 755))
                .putString("IABTCF_VendorLegitimateInterests", bits(755, 755))
                .putString("IABTCF_PurposeConsents", bits(10, 1))
                .putString("IABTCF_PurposeLegitimateInterests", bits(10, 2, 7, 9, 10))
                .putString("IABTCF_PublisherConsent", bits(10, 1))
                .putString("IABTCF_PublisherLegitimateInterests", bits(10, 8, 9, 10))
                .putString("IABTCF_AddtlConsent", "2~1301.2878~dv.")
                .commit();
    }

    private static String message(Dialog dialog) {
        // AlertDialog puts its message in the platform view android.R.id.message, so the text is
        // read from there.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void withoutConsentRequiredTheAdsSdkStartsOnce() {
        // Clearing IronSource.consent lets the later null check show that no consent call was made
        // when consent does not apply.
        IronSource.consent = null;
        AppActivity.doInitialize();
        idle();

        assertEquals(1, MobileAds.initializeCount);
        assertNull(IronSource.consent);
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(activity);
        assertEquals(ConsentStatus.GRANTED, analytics.consent.get(ConsentType.AD_PERSONALIZATION));
        assertTrue(analytics.analyticsCollectionEnabled);
        assertTrue(AppActivity.canShowRewardAd());
        assertTrue(ShadowAppActivity.remoteConfig.containsKey(1));
        assertFalse(AppActivity.shouldShowUMPButton());

        // A second doInitialize must not start the ads SDK again, so the count stays at 1.
        AppActivity.doInitialize();
        idle();
        assertEquals(1, MobileAds.initializeCount);
    }

    @Test
    public void enoughConsentFromTheFormStartsTheAdsSdk() {
        // consentApplies makes the flow require the form, and the strings written before
        // doInitialize act as the stored result of that form.
        ConsentInformation.consentApplies = true;
        giveEnoughConsent();
        AppActivity.doInitialize();
        idle();

        assertEquals(1, MobileAds.initializeCount);
        assertTrue(AppActivity.shouldShowUMPButton());
        assertTrue(AppLovinPrivacySettings.hasUserConsent);
        assertTrue(IronSource.consent);
        // Unity Ads gets gdpr.consent false because hasGDPRConsentUnityAds is false for these
        // strings, while AppLovin and IronSource get consent.
        assertEquals(false, MetaData.committed.get("gdpr.consent"));
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(activity);
        assertEquals(ConsentStatus.GRANTED, analytics.consent.get(ConsentType.AD_STORAGE));
        // Ad storage is granted but personalization is denied, matching the purpose bits in
        // giveEnoughConsent.
        assertEquals(ConsentStatus.DENIED, analytics.consent.get(ConsentType.AD_PERSONALIZATION));
    }

    @Test
    public void notEnoughConsentAsksOnceThenReopensTheForm() {
        ConsentInformation.consentApplies = true;
        AppActivity.doInitialize();
        // With no consent strings stored, consent is not enough, and the test expects exactly one
        // alert even though both doInitialize and afterUMP run.
        AppActivity.afterUMP();
        idle();

        assertEquals(0, MobileAds.initializeCount);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(message(dialog).startsWith("Consent is necessary to play the game."));

        // The user gives enough consent in the privacy options form.
        giveEnoughConsent();
        // The positive button reopens the form; the strings are already written, so the test
        // expects the ads SDK to start after it.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, MobileAds.initializeCount);
    }

    @Test
    public void aFormErrorShowsTheFailureDialog() {
        ConsentInformation.consentApplies = true;
        AppActivity.doInitialize();
        idle();

        // Going offline after the alert is shown makes the reopened form fail, which must replace
        // the alert with the failure message and leave the ads SDK stopped.
        ConsentInformation.offline = true;
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(message(ShadowDialog.getLatestDialog()).startsWith("Failed to show the consent form."));
        assertEquals(0, MobileAds.initializeCount);
    }

    @Test
    public void aFailedInfoUpdateStillUsesTheStoredConsent() {
        // The stored status says consent is not required, so the flow still starts the ads SDK
        // when the offline info update fails.
        ConsentInformation.consentStatus = ConsentInformation.ConsentStatus.NOT_REQUIRED;
        ConsentInformation.offline = true;
        AppActivity.doInitialize();
        idle();
        assertEquals(1, MobileAds.initializeCount);
    }

    @Test
    public void consentStringsAreReadByPosition() {
        preferences.edit()
                .putString("IABTCF_PurposeConsents", "1011")
                .putString("IABTCF_AddtlConsent", "2~1.1301~dv.130")
                .commit();
        // Every listed position must hold '1'. In 1011, positions 1, 3 and 4 pass and position 2
        // is '0'. Position 5 lies past the end. An empty list counts as false, and so does a
        // missing key.
        assertTrue(AppActivity.isIABTCFTrue("IABTCF_PurposeConsents", new int[]{ 1, 3, 4 }));
        assertFalse(AppActivity.isIABTCFTrue("IABTCF_PurposeConsents", new int[]{ 1, 2 }));
        assertFalse(AppActivity.isIABTCFTrue("IABTCF_PurposeConsents", new int[]{ 1, 5 }));
        assertFalse(AppActivity.isIABTCFTrue("IABTCF_PurposeConsents", new int[]{}));
        assertFalse(AppActivity.isIABTCFTrue("IABTCF_VendorConsents", new int[]{ 1 }));

        // In 2~1.1301~dv.130 only the part between the tildes is matched, as whole dot-separated
        // IDs. That finds 1301 and 1 but not 130, which appears only as a prefix of 1301 and after
        // the second tilde. A string without tildes gives false.
        assertTrue(AppActivity.containATPID(1301));
        assertTrue(AppActivity.containATPID(1));
        assertFalse(AppActivity.containATPID(130));
        preferences.edit().putString("IABTCF_AddtlConsent", "2").commit();
        assertFalse(AppActivity.containATPID(1));
    }

    @Test
    public void consentRulesNeedEveryPart() {
        giveEnoughConsent();
        assertTrue(AppActivity.hasEnoughGDPRConsent());
        assertFalse(AppActivity.hasAdPersonalizeConsent());
        assertTrue(AppActivity.hasGDPRConsentApplovin());
        assertTrue(AppActivity.hasGDPRConsentIronsource());
        assertFalse(AppActivity.hasGDPRConsentUnityAds());

        // Setting purposes 1, 3 and 4 is what grants ad personalization.
        preferences.edit().putString("IABTCF_PurposeConsents", bits(10, 1, 3, 4)).commit();
        assertTrue(AppActivity.hasAdPersonalizeConsent());

        // Dropping publisher legitimate interest 10 breaks analytics consent and with it the
        // overall GDPR check, while Google ad consent does not depend on it.
        preferences.edit().putString("IABTCF_PublisherLegitimateInterests", bits(10, 8, 9)).commit();
        assertFalse(AppActivity.hasAnalyticsConsent());
        assertTrue(AppActivity.hasEnoughGoogleAdConsent());
        assertFalse(AppActivity.hasEnoughGDPRConsent());

        // With every vendor legitimate-interest bit cleared, Google ad consent fails.
        preferences.edit().putString("IABTCF_VendorLegitimateInterests", bits(755)).commit();
        assertFalse(AppActivity.hasEnoughGoogleAdConsent());
    }

    @Test
    public void ccpaOptOutRestrictsEveryNetwork() {
        // Without a CCPA user the Facebook data processing options are left untouched, so null
        // stays null.
        AdSettings.dataProcessingOptions = null;
        AppActivity.setConsentForAdCCPA();
        assertNull(AdSettings.dataProcessingOptions);

        ShadowAppActivity.ccpaUser = true;
        AppActivity.setConsentForAdCCPA();
        // An opt-out stores gad_rdp 1 in the activity's private preferences, sets LDU with state
        // 1000 for Facebook and the do-not-sell flags for AppLovin and IronSource, and withholds
        // Unity privacy consent.
        assertEquals(1, activity.getPreferences(Context.MODE_PRIVATE).getInt("gad_rdp", 0));
        assertArrayEquals(new String[]{ "LDU" }, AdSettings.dataProcessingOptions);
        assertEquals(1000, AdSettings.state);
        assertTrue(AppLovinPrivacySettings.doNotSell);
        assertEquals("true", IronSource.metaData.get("do_not_sell"));
        assertEquals(false, MetaData.committed.get("privacy.consent"));
        // Ad requests carry restricted data processing as rdp 1 in the AdMob adapter extras.
        AdRequest request = AppActivity.makeAdRequestWithExtras();
        assertEquals(AdMobAdapter.class, request.extrasAdapter);
        assertEquals(1, request.networkExtras.getInt("rdp"));

        // Under CCPA, Firebase ad storage stays granted but personalization is denied.
        AppActivity.doInitialize();
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(activity);
        assertEquals(ConsentStatus.GRANTED, analytics.consent.get(ConsentType.AD_STORAGE));
        assertEquals(ConsentStatus.DENIED, analytics.consent.get(ConsentType.AD_PERSONALIZATION));

        // With consent given, every CCPA restriction is lifted: gad_rdp is removed, the options
        // array is empty, do-not-sell is false and ad requests carry no extras.
        ShadowAppActivity.consent = true;
        AppActivity.setConsentForAdCCPA();
        assertFalse(activity.getPreferences(Context.MODE_PRIVATE).contains("gad_rdp"));
        assertEquals(0, AdSettings.dataProcessingOptions.length);
        assertFalse(AppLovinPrivacySettings.doNotSell);
        assertEquals("false", IronSource.metaData.get("do_not_sell"));
        assertEquals(true, MetaData.committed.get("privacy.consent"));
        assertNull(AppActivity.makeAdRequestWithExtras().networkExtras);
    }

    @Test
    public void coppaMarksTheUserAsNotAChild() {
        // The user is marked as not age restricted for AppLovin, not child directed for IronSource
        // and over the age limit for Unity Ads.
        AppActivity.setConsentForCOPPATrue();
        assertFalse(AppLovinPrivacySettings.isAgeRestrictedUser);
        assertEquals("false", IronSource.metaData.get("is_child_directed"));
        assertEquals(true, MetaData.committed.get("privacy.useroveragelimit"));
    }

    @Test
    public void rewardedAdIsShownRewardedAndReplaced() {
        // Before the ads SDK has started, asking for an ad restarts consent, which starts it.
        assertFalse(AppActivity.canShowRewardAd());
        idle();
        // Launch leaves consent not applying, so the restarted flow starts the SDK and loads an ad
        // on the first idle.
        assertEquals(1, MobileAds.initializeCount);
        assertTrue(AppActivity.canShowRewardAd());

        AppActivity.showRewardAd();
        // The ad counts as showing at once; the idle then runs its callbacks, which pay one
        // reward, close it and leave a new ad ready.
        assertTrue(AppActivity.isRewardAdShowing());
        idle();
        assertEquals(1, ShadowAppActivity.rewards);
        assertFalse(AppActivity.isRewardAdShowing());
        assertTrue(AppActivity.isRewardAdClosed());
        assertTrue(AppActivity.canShowRewardAd());
        // isRewardAdClosed stays set until the game resets it.
        AppActivity.resetRewardAdClosed();
        assertFalse(AppActivity.isRewardAdClosed());
    }

    @Test
    public void aFailedLoadIsRetried() {
        // noFill makes the first load fail; once it is cleared, asking for an ad starts a new load
        // that succeeds after the next idle.
        RewardedAd.noFill = true;
        AppActivity.doInitialize();
        idle();

        RewardedAd.noFill = false;
        assertFalse(AppActivity.canShowRewardAd());
        idle();
        assertTrue(AppActivity.canShowRewardAd());
    }
}
