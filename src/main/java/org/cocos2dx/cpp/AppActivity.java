/*
 * Hosts the cocos2d-x game and gives native code a set of static entry points, all of which reach
 * the running activity through base_activity, while the native methods at the end let Java report
 * back. Startup runs in onCreate: cutout mode, NTP time sync, app version, notification channel,
 * and a storage permission request on Android 6 to 9. Native code then calls doInitialize, which
 * creates Analytics and starts the consent flow. afterUMP passes the stored consent to the ad SDKs
 * and Firebase, and if consent is enough it starts Mobile Ads once. That start loads a rewarded ad
 * and fetches remote config. Static flags are shared between the game thread, the UI thread and
 * SDK callbacks, so most methods need onCreate to have set base_activity first.
 */
package org.cocos2dx.cpp;

import android.Manifest;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.preference.PreferenceManager;

import com.applovin.sdk.AppLovinPrivacySettings;
import com.facebook.ads.AdSettings;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.Task;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.remoteconfig.ConfigUpdate;
import com.google.firebase.remoteconfig.ConfigUpdateListener;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigException;
import com.instacart.library.truetime.TrueTimeRx;
import com.ironsource.mediationsdk.IronSource;
import com.kazuyakamioka.catisle.R;
import com.kazuyakamioka.common.LocalNotificationReceiver;
import com.unity3d.ads.metadata.MetaData;

import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumMap;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * Static methods here depend on base_activity, which onCreate assigns only for the task-root
 * instance, so they must not run before that instance has been created.
 */
public class AppActivity extends Cocos2dxActivity {

    // Flags.
    static final boolean DEBUG = false;

    /**
     * Request codes passed to requestPermissions. onRequestPermissionsResult reacts only to the
     * storage code, clearing is_permission_requesting when that answer arrives.
     */
    static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 1;
    static final int MY_PERMISSIONS_REQUEST_POST_NOTIFICATIONS = 2;

    // App infomation.
    public static final String PACKAGE_ID = "com.example.catisle";
    /**
     * Filled in onCreate from the package manager; it stays empty when the lookup fails, and
     * getAppVersion returns it unchanged.
     */
    public static String appVersion = "";

    // Instance of this activity.
    private static AppActivity base_activity;

    // Remote config.
    private FirebaseRemoteConfig mFirebaseRemoteConfig = null;
    /**
     * Flipped once by getRemoteConfig, so the real-time update listener is added a single time
     * however often the config is fetched again.
     */
    private static final AtomicBoolean isAddOnConfigUpdateListenerCalled = new AtomicBoolean(false);
    /**
     * Remote config keys read by applyRemoteConfig and sent to native code as types 1 and 2.
     */
    private static final String NEW_APP_ID               = "new_app_id";
    private static final String NEW_APP_NAME             = "new_app_name";

    // True Time.
    public static boolean is_truetime_initializing = false;
    /**
     * Primary and fallback NTP servers; initializeTrueTime turns to the second only after the
     * first one reports an error.
     */
    public static final String NTP_POOL_1 = "time.google.com";
    public static final String NTP_POOL_2 = "pool.ntp.org";

    // Firebase Analytics.
    private FirebaseAnalytics mFirebaseAnalytics = null;
    /**
     * True while no instance-id request is outstanding; getAnalyticsInstanceId clears it before
     * asking, and the completion listener sets it again.
     */
    private static boolean get_appinstanceid_finished = true;
    private static String app_instance_id = "";

    // UMP.
    private static boolean start_ump_processing = false;
    /**
     * Stops afterUMP from stacking more than one consent-required dialog; showUMPForm clears it
     * when the privacy form closes or fails to show.
     */
    private static boolean not_enough_consent_alert_showing = false;

    // Google Consent.
    private static final AtomicBoolean isMobileAdsInitializeCalled = new AtomicBoolean(false);
    /**
     * When true, makeAdRequestWithExtras attaches the rdp extra. Within this class only
     * setConsentForAdCCPA changes it, based on the native CCPA answers.
     */
    private static boolean force_restricted_data_processing = false;
    private static boolean force_non_personalized_ads = false;
    /**
     * Set once by the Mobile Ads init callback; while it is false, loadRewardAd and
     * canShowRewardAd restart the consent flow instead of touching the ad.
     */
    private static boolean admob_initialize_complete = false;

    // AdMob reward ad.
    private static boolean failed_load_reward_ad = false;
    private static boolean is_reward_ad_showing = false;
    /**
     * Latch read by native code after an ad closes; it stays true until resetRewardAdClosed is
     * called, so a single close is seen exactly once if native resets it.
     */
    private static boolean is_reward_ad_closed = false;
    /**
     * The loaded ad, or null before the first load, during a load, or after a failure; each load
     * replaces it.
     */
    private static RewardedAd admob_reward;
    private static final String ADMOB_ID_REWARD = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
    /**
     * True from the storage request made in onCreate until the matching result reaches
     * onRequestPermissionsResult; native reads it through isPermissionRequesting.
     */
    private static boolean is_permission_requesting = false;

    // Scan file end.
    private static volatile boolean scan_file_finished = true;
    /**
     * Result of the last savePicture call. On Android 9 and below the scanner callback writes it
     * from another thread before savePicture returns it.
     */
    private static String content_uri = "";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // -- Set before super.

        // Disable virtual button (for galaxy).
        super.setEnableVirtualButton(false);

        // The task-root check that follows returns before any setup, so a second instance launched
        // into an existing task never replaces base_activity or repeats channel and permission
        // setup.
        super.onCreate(savedInstanceState);

        // Reject when not root.
        if(!isTaskRoot()) { return; }

        // Notch display.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Short-edges mode lets the window draw into cutout areas on the short edges, which is
            // why getSafeareaTopY and getSafeareaBottomY report insets for the game to avoid; the
            // changed params only apply once passed back through setAttributes.
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            AppActivityApiHelper.setLayoutInDisplayCutoutMode(lp, WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES);
            getWindow().setAttributes(lp);
        }

        // True Time initialize.
        initializeTrueTime();

        // App version.
        PackageManager packageManager = Cocos2dxActivity.getContext().getPackageManager();
        try {
            // Looks up PACKAGE_ID rather than getPackageName(); if no package has that id the
            // exception is swallowed and appVersion stays an empty string.
            appVersion = packageManager.getPackageInfo(PACKAGE_ID, PackageManager.GET_META_DATA).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }

        // This instance of activity.
        base_activity = this;

        // Create notification channel.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The same channel id is looked up again by isAvailableNotification, so the two must
            // keep using the same resource.
            String channelId = getResources().getString(R.string.default_notification_channel_id);
            String channel_name = base_activity.getResources().getString(R.string.channel_name);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = AppActivityApiHelper.createNotificationChannel(channelId, channel_name, importance);
            // Silent channel with no vibration but with lights; once the system has created a
            // channel the user owns these settings and later calls cannot change them.
            channel.setSound(null, null);
            channel.enableVibration(false);
            channel.enableLights(true);             // LED blinks.
            channel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            NotificationManager manager = (NotificationManager) AppActivityApiHelper.getSystemService(this, NotificationManager.class);
            if(manager != null) {
                // Creating a channel whose id already exists does not reset what the user changed,
                // so this runs safely on every launch.
                manager.createNotificationChannel(channel);
            }
        }

        // Request external storage permission for screenshot and save pictures when Android 6 - Android 9.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // Runs on Android 6 to 9 only; newer versions save into app-specific storage, which
            // needs no permission.
            if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // The prompt is only requested when no rationale is due, which covers the first
                // ask; the flag tells native code a system dialog is on screen.
                if(!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    is_permission_requesting = true;
                    ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
                }
            }
        }
    }

    @Override
    public void onResume()
    {
        // Forwards the lifecycle to the IronSource SDK, which expects resume and pause calls from
        // the hosting activity.
        super.onResume();

        // For IronSource.
        IronSource.onResume(this);
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // For IronSource.
        IronSource.onPause(this);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Ending the process after destruction means no static state such as base_activity, the
        // consent guards or the ad flags outlives this activity.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    //############################
    // App
    //############################

    public static String getAppVersion() {
        return appVersion;
    }

    public static float getSafeareaBottomY() {
        // Returns the bottom cutout inset in pixels; it stays 0 below Android P, without a cutout,
        // or when the decor view has no insets yet and the resulting exception is caught.
        float bottomY = 0f;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                DisplayCutout displayCutout = base_activity.getWindow().getDecorView().getRootWindowInsets().getDisplayCutout();
                if (displayCutout != null) {
                    bottomY = displayCutout.getSafeInsetBottom();
                }
            } catch (Exception e) {}
        }
        return bottomY;
    }

    public static float getSafeareaTopY() {
        // Same as getSafeareaBottomY but for the top inset; 0 on the same cases.
        float topY = 0f;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                DisplayCutout displayCutout = base_activity.getWindow().getDecorView().getRootWindowInsets().getDisplayCutout();
                if (displayCutout != null) {
                    topY = displayCutout.getSafeInsetTop();
                }
            } catch (Exception e) {}
        }
        return topY;
    }

    public static String getOsVersionStr() {
        return Build.VERSION.RELEASE;
    }

    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Joins maker and model with one space, so a maker M and model X1 give "M X1".
        return manufacturer + " " + model;
    }

    public static String getUserCountry() {
        // Country code of the current configuration locale, such as "JP"; it can be empty when the
        // locale has no country.
        return getContext().getResources().getConfiguration().locale.getCountry();
    }

    public static String getUserTimeZone() {
        // Time zone id of the device default, for example "Asia/Tokyo".
        return TimeZone.getDefault().getID();
    }

    //############################
    // Android App
    //############################

    public static void requestReview() {

        // Fire-and-forget: requestReviewFlow runs asynchronously, the flow launches only if the
        // request succeeded, and a failed request is silently dropped without telling native code.
        ReviewManager manager = ReviewManagerFactory.create(base_activity);
        Task<ReviewInfo> request = manager.requestReviewFlow();
        request.addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                ReviewInfo reviewInfo = task.getResult();
                Task<Void> flow = manager.launchReviewFlow(base_activity, reviewInfo);
                flow.addOnCompleteListener(task2 -> {
                    // The flow has finished. The API does not indicate whether the user
                    // reviewed or not, or even whether the review dialog was shown. Thus, no
                    // matter the result, we continue our app flow.
                });
            }
        });
    }

    public static void composeMail(String address, String subject, String text) {

        // Create intent.
        Intent intent = new Intent();
        // SENDTO with a bare mailto: URI limits the candidates to mail apps; the address goes in
        // as an array because EXTRA_EMAIL expects a String array.
        intent.setAction(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:"));
        if(address != null) { intent.putExtra(Intent.EXTRA_EMAIL, new String[]{ address }); }
        if(subject != null) { intent.putExtra(Intent.EXTRA_SUBJECT, subject);               }
        if(text    != null) { intent.putExtra(Intent.EXTRA_TEXT,    text);                  }

        // Event is processed by UIthread.
        base_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // resolveActivity checks the inner intent, so when no mail app exists nothing is
                // started and no ActivityNotFoundException can occur; the chooser is titled with
                // the subject.
                Intent chooser = Intent.createChooser(intent, subject);
                if(intent.resolveActivity(base_activity.getPackageManager()) != null) {
                    base_activity.startActivity(chooser);
                }
            }
        });
    }

    public static void commonShare(String text, String localPath) {

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        if(localPath != null) {
            // localPath is parsed as a URI string, such as the content URI savePicture returns;
            // without it the share carries plain text only.
            intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(localPath));
            intent.setType("image/jpeg");

        } else {
            intent.setType("text/plain");
        }

        // Event is processed by UIthread.
        base_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent chooser = Intent.createChooser(intent, text);
                if(intent.resolveActivity(base_activity.getPackageManager()) != null) {
                    base_activity.startActivity(chooser);
                }
            }
        });
    }

    public static void toWebsite(String str_uri) {

        final String uri = new String(str_uri);

        // Event is processed by UIthread.
        final Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(uri));
        // NEW_TASK makes the browser open in its own task rather than on top of the game.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        base_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // When no app can open the URI the exception is swallowed and nothing happens.
                    base_activity.startActivity(intent);
                } catch (ActivityNotFoundException ex) { }
            }
        });
    }

    public static void toApp(String packageId) {

        final String packageName = new String(packageId);
        // Null when the package has no launch intent; nothing is opened then.
        final Intent intent = base_activity.getPackageManager().getLaunchIntentForPackage(packageName);
        if(intent == null) { return; }

        // Event is processed by UIthread.
        base_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    base_activity.startActivity(intent);
                } catch (ActivityNotFoundException ex) { }
            }
        });
    }

    public static void toStore(String packageId) {
        // Builds the store details link for packageId and sets this app's package name as the
        // referrer source.
        String store_uri = "https://play.google.com/store/apps/details?id=" + new String(packageId) + "&referrer=utm_source%3D" + base_activity.getPackageName();
        final Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(store_uri));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Event is processed by UIthread.
        base_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    base_activity.startActivity(intent);
                } catch (ActivityNotFoundException ex) { }
            }
        });
    }

    public static boolean isAlreadyInstalled(String packageName) {
        PackageManager pm = base_activity.getPackageManager();
        boolean installed = false;
        try {
            // Only NameNotFoundException maps to false; on newer Android versions package
            // visibility rules can also make an installed package look missing.
            pm.getApplicationInfo( packageName, PackageManager.GET_META_DATA);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    //############################
    // Notification
    //############################

    public static void scheduleLocalNotification(String message, float delay_sec, boolean play_sound, int non_play_repeat_interval, int notification_id) {

        // Set notification_id to PendingIntent for un-schedule.
        PendingIntent broadcast = getPendingIntent(message, play_sound, notification_id);

        // Trigger time is current time plus delay.
        Calendar cal = Calendar.getInstance();
        // The delay is cast to int, so 90.7 seconds becomes 90; a negative delay yields a time
        // already past.
        cal.setTimeInMillis(System.currentTimeMillis());
        cal.add(Calendar.SECOND, (int) delay_sec);

        // Schedule alarm manager.
        AlarmManager alarm = (AlarmManager) base_activity.getSystemService(Context.ALARM_SERVICE);
        // set is inexact on newer Android versions, so delivery may come later than the computed
        // time; RTC_WAKEUP wakes the device for it.
        alarm.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), broadcast);
    }

    public static void unscheduleAllLocalNotification() {

        // Cancel all schedule from local notification id 0 to 3.
        for(int i = 0; i < 4; i++) {
            // Rebuilds the PendingIntent for ids 0 to 3; extras do not count when matching, so a
            // null message still matches the scheduled one. Ids of 4 or more stay scheduled.
            PendingIntent broadcast = getPendingIntent(null, false,  i);
            AlarmManager alarm = (AlarmManager) base_activity.getSystemService(Context.ALARM_SERVICE);
            alarm.cancel(broadcast);
        }
    }

    private static PendingIntent getPendingIntent(String message, boolean play_sound, int id) {

        // Alarm broadcast intent.
        Intent intent = new Intent(base_activity.getApplicationContext(), LocalNotificationReceiver.class);
        // The receiver reads these extras; the id also serves as the request code below, giving
        // each notification id its own alarm slot.
        intent.putExtra("notification_id", id);
        intent.putExtra("message", message);
        intent.putExtra("sound", play_sound);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Scheduling again with the same id replaces the extras through FLAG_UPDATE_CURRENT,
            // so the newer message wins; FLAG_IMMUTABLE is required for apps targeting Android 12
            // and newer.
            return PendingIntent.getBroadcast(base_activity, id, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            return PendingIntent.getBroadcast(base_activity, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
    }

    //############################
    // Native switch event
    //############################

    public static void exitApp(boolean no_confirm)  {

        if(no_confirm) {
            // Finishing leads to onDestroy, which kills the process.
            base_activity.finish();
            return;
        }

        // Confirmation dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(base_activity);
        // The builder is set up on the calling thread, but create and show run on the UI thread
        // below because dialogs must be shown there.
        builder.setMessage(R.string.exitapp);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                base_activity.finish();
            }
        });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.setCancelable(true);

        // Event is processed by UIthread.
        base_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog alert = builder.create();
                alert.show();
            }
        });
    }

    public static void prepareInitialize() {
    }

    /**
     * Analytics must exist before the consent flow, because afterUMP calls setConsentForFirebase,
     * which skips everything while mFirebaseAnalytics is null.
     */
    public static void doInitialize() {

        // Initialize Firebase Analytics
        base_activity.mFirebaseAnalytics = FirebaseAnalytics.getInstance(base_activity);

        // Check UMP.
        startUMP();
    }

    //############################
    // UMP (User Messaging Platform)
    //############################

    public static void startUMP() {

        // Skip while a request is in progress.
        if(start_ump_processing == false) {
            // The guard is cleared only in afterUMP, and every callback path below ends there, so
            // calls made while a request is pending are ignored.
            start_ump_processing = true;

            showUMPConsentResultLog();

            // Create parameters.
            ConsentRequestParameters params;

            // Requests consent info with the user not tagged as under the age of consent.
            params = new ConsentRequestParameters
                    .Builder()
                    .setTagForUnderAgeOfConsent(false)
                    .build();

            // Request ConsentInformation instance.
            ConsentInformation consentInformation = UserMessagingPlatform.getConsentInformation(base_activity);
            // The update runs asynchronously; on success the form is shown only when consent is
            // still required, and on either error afterUMP decides from whatever consent is
            // already stored.
            consentInformation.requestConsentInfoUpdate(
                    base_activity,
                    params,
                    ()->{  // Success callback.
                        UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                                base_activity,
                                (@Nullable FormError loadAndShowFormError) -> {
                                    // Consent gathering failed.
                                    if(loadAndShowFormError != null) {
                                        afterUMP();
                                        return;
                                    }

                                    // Consent has been gathered.
                                    afterUMP();
                                });
                    },
                    (@NonNull FormError requestConsentError) -> {
                        afterUMP();
                    });
        }
    }

    public static void afterUMP() {
        // The guard is cleared first so that a later startUMP, for example from loadRewardAd, can
        // run the flow again.
        start_ump_processing = false;
        showUMPConsentResultLog();

        // Check request ads.
        ConsentInformation consentInformation = UserMessagingPlatform.getConsentInformation(base_activity);
        // When ads may not be requested nothing else happens here; the next loadRewardAd or
        // canShowRewardAd call restarts the flow because Mobile Ads has not started.
        if(consentInformation.canRequestAds()) {

            // Set consent for ad networks.
            setConsentForAdGDPR();

            // Setting Firebase consents and set analytics enable or disable.
            setConsentForFirebase();

            // Start Google Mobile Ads SDK for outside GDPR.
            if(consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.NOT_REQUIRED) {
                // NOT_REQUIRED skips the consent-string checks; otherwise the stored consent has
                // to pass hasEnoughGDPRConsent before Mobile Ads is started.
                startGoogleMobileAdsSDK();

            } else if(hasEnoughGDPRConsent()) {                 // Start Google Mobile Ads SDK for consented user.
                startGoogleMobileAdsSDK();

            } else {
                // Shows the consent-required alert at most once until showUMPForm clears the flag;
                // the dialog cannot be cancelled, so only OK, which reopens the privacy form,
                // closes it.
                if (not_enough_consent_alert_showing == false) {
                    not_enough_consent_alert_showing = true;
                    AlertDialog.Builder builder = new AlertDialog.Builder(base_activity);
                    builder.setMessage("Consent is necessary to play the game.\n\nPlease refer to the Privacy Policy in the store for more details.");
                    builder.setCancelable(false);
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();

                            // Show form again.
                            showUMPForm();
                        }
                    });
                    base_activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog alert = builder.create();
                            alert.show();
                        }
                    });
                }
            }
        }

    }

    public static void startGoogleMobileAdsSDK() {

        // getAndSet returns the old value, so only the first call, even across threads, passes;
        // later consent re-checks never initialize the SDK again.
        if(isMobileAdsInitializeCalled.getAndSet(true)) { return; }

        // Remote notification.
        registerRemoteNotification();

        // SDK initialize and start preload ad.
        MobileAds.initialize(base_activity, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {

                // AdMob initialize complete flag.
                if(admob_initialize_complete == false) {
                    // Guards the callback so the first reward load and the remote config fetch
                    // start once.
                    admob_initialize_complete = true;
                    loadRewardAd();

                    // Update and activate remote config.
                    getRemoteConfig();
                }
            }
        });

    }

    public static void showUMPConsentResultLog() {
    }

    public static boolean shouldShowUMPButton() {
        ConsentInformation consentInformation = UserMessagingPlatform.getConsentInformation(base_activity);
        // Native code uses this to decide whether to show a privacy settings button; the status is
        // only known after a consent info update has finished.
        return (consentInformation.getPrivacyOptionsRequirementStatus() == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED);
    }

    public static void showUMPForm() {

        // UI thread call.
        base_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Show the privacy options form.
                UserMessagingPlatform.showPrivacyOptionsForm(
                        base_activity,
                        (@Nullable FormError formError) -> {
                            if (formError != null) {

                                // Clearing the flag here lets afterUMP show its consent alert
                                // again later, after the user dismisses this error dialog.
                                not_enough_consent_alert_showing = false;

                                // message dialog.
                                AlertDialog.Builder builder = new AlertDialog.Builder(base_activity);
                                builder.setMessage("Failed to show the consent form.\nPlease make sure you are connected to the internet.");
                                builder.setCancelable(false);
                                builder.setPositiveButton(
                                        "OK",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                            }
                                        });

                                // UI thread call.
                                base_activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        AlertDialog alert = builder.create();
                                        alert.show();
                                    }
                                });

                                return;
                            }

                            // The consent form has been closed.
                            not_enough_consent_alert_showing = false;

                            // Closing the form re-runs afterUMP: with enough consent Mobile Ads
                            // starts, otherwise the consent-required alert appears again.
                            afterUMP();
                        }
                );
            }
        });
    }

    public static void showContentByKey(String key_str, boolean is_string) {
        try {
            // Logs a default-preferences entry; reading an int from a key that holds a string
            // throws ClassCastException, which the catch turns into a log line.
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(base_activity);
            if (is_string == true) {
                Log.i("AppActivity", key_str + ": " + preferences.getString(key_str, "NULL"));
            } else {
                Log.i("AppActivity", key_str + ": " + preferences.getInt(key_str, -1));
            }
        } catch (Exception e) {
            Log.i("AppActivity", "showContentByKey Exception");
        }
    }

    // True when every given 1-based position in the IABTCF bit string is '1'.
    public static boolean isIABTCFTrue(String key, int[] ids) {
        if(ids.length <= 0) { return false; }

        // The highest id sets the minimum string length needed. Example: stored "10110" with ids
        // {1, 3} gives max 3; length 5 is enough and chars 0 and 2 are '1', so true. Ids {2} read
        // '0' and give false.
        int max_id = 0;
        for(int id: ids) {
            if(max_id < id) { max_id = id; }
        }
        if(max_id <= 0) { return false; }

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(base_activity);
        String iabtcf_consent_str = preferences.getString(key, "");
        // A missing key reads as "", and a string shorter than the highest id returns false rather
        // than indexing past its end.
        if((iabtcf_consent_str.isEmpty() == false) && (iabtcf_consent_str.length() >= max_id)) {

            boolean is_all_true = true;
            for (int id : ids) {
                if (iabtcf_consent_str.charAt(id - 1) != '1') {
                    is_all_true = false;
                    break;
                }
            }
            return is_all_true;

        } else {
            return false;
        }
    }

    // Ad tech provider ids follow '~' in the additional consent string, separated by '.'.
    public static boolean containATPID(int id) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(base_activity);
        // Example: "2~1301.2878~x" splits on '~' into "2", "1301.2878" and "x"; the second part
        // splits on '.' into "1301" and "2878". The check is an exact string match, so id 13 does
        // not match "1301".
        String iabtcf_ac_str = preferences.getString("IABTCF_AddtlConsent", "");

        if(iabtcf_ac_str.isEmpty() == false) {
            String[] split_array = iabtcf_ac_str.split("~");
            if (split_array.length > 1) {
                List<String> atp_ids = Arrays.asList(split_array[1].split("\\."));
                return (atp_ids.contains(String.valueOf(id)));
            }
        }
        return false;
    }

    public static boolean hasEnoughGoogleAdConsent() {

        // Google Vendor id 755.
        // Purpose id 1.     Store and/or access information on a device.
        boolean has_enough_consent_and_legitimate   = isIABTCFTrue("IABTCF_VendorConsents",         new int[]{ 755 });
        has_enough_consent_and_legitimate           = has_enough_consent_and_legitimate && isIABTCFTrue("IABTCF_VendorLegitimateInterests",               new int[]{ 755 });
        has_enough_consent_and_legitimate           = has_enough_consent_and_legitimate && isIABTCFTrue("IABTCF_PurposeConsents",        new int[]{ 1 });
        // All four checks must pass and evaluation stops at the first failure; the
        // legitimate-interest string needs positions 2, 7, 9 and 10 set, so it must be at least 10
        // characters long.
        has_enough_consent_and_legitimate           = has_enough_consent_and_legitimate && isIABTCFTrue("IABTCF_PurposeLegitimateInterests",              new int[]{ 2, 7, 9, 10});

        return has_enough_consent_and_legitimate;
    }

    public static boolean hasAdPersonalizeConsent() {
        // Purpose id 3.     Create personalised ads profile
        // Purpose id 4.     Select personalised ads

        boolean has_personalize_consent = isIABTCFTrue("IABTCF_PurposeConsents", new int[]{ 3, 4 });
        // Both purposes 3 and 4 must be '1'; one alone returns false.
        return has_personalize_consent;
    }

    public static boolean hasAnalyticsConsent() {
        // Purpose id 1.     Store and/or access information on a device.
        boolean has_enough_consent_and_legitimate   = isIABTCFTrue("IABTCF_PublisherConsent", new int[]{ 1 });
        // Needs publisher consent for purpose 1 and publisher legitimate interest for purposes 8,
        // 9 and 10.
        has_enough_consent_and_legitimate           = has_enough_consent_and_legitimate && isIABTCFTrue("IABTCF_PublisherLegitimateInterests",      new int[]{ 8, 9, 10 });

        return has_enough_consent_and_legitimate;
    }

    public static boolean hasEnoughGDPRConsent() {
        // Consent and legitimate interest for Google Ads to show the ad.

        // Required for all.
        boolean enough_consent_google               = hasEnoughGoogleAdConsent();

        // Required for analytics.
        boolean has_publisher_consent               = hasAnalyticsConsent();

        // afterUMP starts Mobile Ads only when both the Google ad consent and the publisher
        // consent checks pass.
        return enough_consent_google && has_publisher_consent;
    }

    public static boolean hasGDPRConsentApplovin() {
        // Each of these three checks looks for a fixed ATP id in the additional consent string;
        // setConsentForAdGDPR passes the results to the matching SDK.
        return containATPID(1301);
    }

    public static boolean hasGDPRConsentIronsource() {
        return containATPID(2878);
    }

    public static boolean hasGDPRConsentUnityAds() {
        return containATPID(3234);
    }

    public static boolean isPermissionRequesting() {
        return is_permission_requesting;
    }

    public static void registerRemoteNotification() {

        // POST_NOTIFICATIONS is a runtime permission only from Android 13; the native flag is
        // marked before asking, so later calls skip the prompt once native code reports it as
        // requested.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {

            // POST_NOTIFICATIONS permission for Android 13.
            if (ContextCompat.checkSelfPermission(base_activity, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                if (!isNotificationPermissionRequested()) {
                    requestedNotificationPermission();  // Following request will shown only once.
                    ActivityCompat.requestPermissions(base_activity, new String[]{Manifest.permission.POST_NOTIFICATIONS}, MY_PERMISSIONS_REQUEST_POST_NOTIFICATIONS);
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,String permissions[], int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode,permissions,grantResults);
        // Only the storage request clears the flag; the result of the notification request is not
        // used here.
        if(requestCode == MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE) {
            is_permission_requesting = false;
        }
    }

    //############################
    // Native switch function event
    //############################

    public static boolean hasWriteExternalStoragePermission() {

        // No permission needed below Android 6 or from Android 10.
        boolean write_external_storage_ok = false;
        // Below Android 6 the permission is granted at install time, and from Android 10 saving
        // goes to app-specific storage, so both cases return true without checking.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            write_external_storage_ok = true;

        } else if(ContextCompat.checkSelfPermission(base_activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            write_external_storage_ok = true;
        }
        return write_external_storage_ok;
    }

    public static String getScreenshotSavePath() {

        // Request permission when not granted.
        if(hasWriteExternalStoragePermission() == false) {
            // The request is not awaited; the path below is computed whatever the answer turns out
            // to be.
            ActivityCompat.requestPermissions(base_activity, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
        }

        String save_path = "";
        String external_path = null;
        File media_dir = null;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

            // Storage permission not require to access following directory.

            // -> /sdcard/Android/data/package_name (symbolic link) -> /mnt/runtime/write/emulated/0/Android/data/package_name
            media_dir = base_activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            if(media_dir == null) {
                media_dir = base_activity.getExternalFilesDir(null);
            }
            if(media_dir != null) {
                // One fixed name here, so each screenshot overwrites the previous one.
                save_path = media_dir.toString() + "/screenshot.jpg";
            }

        } else {

            // -> /storage/emulated/0/Pictures
            if (Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) != null) {
                media_dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

            } else if (Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) != null) {
                media_dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
            }

            if (media_dir != null) {
                // A subfolder of the public Pictures or DCIM directory, created on first use;
                // mkdirs failing leaves save_path empty and falls through to the fallbacks.
                File external_storage_dir = new File(media_dir, "catisle.example");
                if (!external_storage_dir.exists()) {
                    external_storage_dir.mkdirs();
                }

                if (external_storage_dir.exists()) {
                    Date now = new Date();
                    // A timestamp down to the second makes each name unique unless two saves
                    // happen in the same second.
                    SimpleDateFormat timeFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
                    String nowStr = timeFormat.format(now);

                    save_path = external_storage_dir.toString() + "/screenshot_" + nowStr + ".jpg";
                }
            }

            // -> Not accessible.
            if (save_path.isEmpty()) {
                external_path = null;
                if (base_activity.getExternalFilesDir(null) != null) {
                    external_path = base_activity.getExternalFilesDir(null).toString();
                }
                if (external_path != null) {
                    save_path = external_path + "/screenshot.jpg";

                } else {

                    // -> /data/user/0/package_name
                    external_path = null;
                    if(base_activity.getFilesDir() != null) {
                        external_path = base_activity.getFilesDir().toString();
                    }
                    if(external_path != null) {
                        save_path = external_path + "/screenshot.jpg";
                    }
                }
            }
        }

        if(save_path.isEmpty()) {
            // Last resort when no directory was found; callers always get a non-empty string.
            save_path = "/screenshot.jpg";
        }
        return save_path;
    }

    public static String savePicture(String path) {

        // Called from application thread; waits until the content URI is ready.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

            // -> content://<package>.provider/external_path/Android/data/package_name/files/screenshot.jpg
            File file = new File(path);
            // On Android 10 and newer a FileProvider URI is built directly; the authority must
            // match a provider declared for PACKAGE_ID plus ".provider", or getUriForFile throws.
            content_uri = FileProvider.getUriForFile(base_activity, PACKAGE_ID + ".provider", file).toString();

        } else {

            // Multi threading lock.
            if(scan_file_finished == false) { return null;  }
            scan_file_finished = false;

            // Scan the file to get its content URI.
            MediaScannerConnection.scanFile(base_activity,
                    new String[]{path},
                    null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String path, Uri uri) {

                            // call context: Thread (not UIthread.)
                            if (uri != null) {
                                content_uri = uri.toString();

                            } else {
                                content_uri = "";
                            }

                            // Complete flag.
                            scan_file_finished = true;
                        }
                    });

            // Wait for scan complete.
            while(scan_file_finished == false) { Thread.yield(); }
        }

        // Returns the FileProvider URI, the scanned URI, or "" when the scan produced none.
        return content_uri;
    }

    public static void getRemoteConfig() {

        // Event is processed by UIthread.
        base_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // The instance is created lazily on the UI thread and kept in the activity for
                // applyRemoteConfig.
                if(base_activity.mFirebaseRemoteConfig == null) {
                    base_activity.mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
                }

                // add callback for when new parameters are activated.
                if(isAddOnConfigUpdateListenerCalled.getAndSet(true) == false) {
                    base_activity.mFirebaseRemoteConfig.addOnConfigUpdateListener(new ConfigUpdateListener() {
                        @Override
                        public void onUpdate(@NonNull ConfigUpdate configUpdate) {

                            // Activate if there are any config updates.
                            base_activity.mFirebaseRemoteConfig.activate().addOnCompleteListener(new OnCompleteListener() {
                                @Override
                                public void onComplete(@NonNull com.google.android.gms.tasks.Task task) {
                                    applyRemoteConfig();
                                }
                            });
                        }

                        @Override
                        public void onError(@NonNull FirebaseRemoteConfigException error) {
                        }
                    });
                }

                // Fetch remote config.
                base_activity.mFirebaseRemoteConfig.fetchAndActivate()
                        .addOnCompleteListener(base_activity, new OnCompleteListener<Boolean>() {
                            @Override
                            public void onComplete(@NonNull com.google.android.gms.tasks.Task<Boolean> task) {
                                if (task.isSuccessful()) {
                                    // Config is applied even when no new values were fetched,
                                    // so cached values reach native code as well.
                                    applyRemoteConfig();
                                }
                            }
                        });
            }
        });
    }

    public static void applyRemoteConfig() {

        // Returns early when getRemoteConfig has not yet created the instance, so nothing reaches
        // native code before Mobile Ads starts.
        if(base_activity.mFirebaseRemoteConfig == null) { return; }

        // Write config cache to C++
        processRemoteConfig(1, base_activity.mFirebaseRemoteConfig.getString(NEW_APP_ID));
        // getString returns an empty string for a key with no value, so native code gets "" rather
        // than null.
        processRemoteConfig(2, base_activity.mFirebaseRemoteConfig.getString(NEW_APP_NAME));
    }

    public static AdRequest makeAdRequestWithExtras() {

        // Example: with both flags false a plain request is built; with only
        // force_restricted_data_processing set, the AdMob extras bundle carries rdp=1 and no npa
        // key.
        if(force_non_personalized_ads == false && force_restricted_data_processing == false) {
            return new AdRequest.Builder().build();

        } else {
            Bundle extras = new Bundle();
            if (force_non_personalized_ads) { extras.putString("npa", "1");   }
            if (force_restricted_data_processing) {
                extras.putInt("rdp", 1);
            }
            return new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
        }
    }

    public static void setConsentForAdGDPR() {

        // Only consent given through the form reaches these SDKs; with NOT_REQUIRED or any other
        // status their settings are left untouched.
        if(UserMessagingPlatform.getConsentInformation(base_activity).getConsentStatus() != ConsentInformation.ConsentStatus.OBTAINED) { return; }

        // UnityAds require other method in MetaData object.

        // ApplovinSDK.
        AppLovinPrivacySettings.setHasUserConsent(hasGDPRConsentApplovin(), base_activity);

        // IronSource.
        IronSource.setConsent(hasGDPRConsentIronsource());

        // UnityAds.
        MetaData gdprMetaData = new MetaData(base_activity);
        gdprMetaData.set("gdpr.consent", hasGDPRConsentUnityAds());
        gdprMetaData.commit();
    }

    public static void setConsentForAdCCPA() {

        // hasConsent and isCCPAUser come from native code; nothing changes for users it does not
        // flag as CCPA users.
        if(isCCPAUser() == false) { return; }

        if(hasConsent()) {

            // GoogleAds, restricted data processing off. (use except COPPA)
            force_restricted_data_processing = false;
            // getPreferences uses a file private to this activity class, separate from the default
            // preferences read by the IABTCF checks.
            SharedPreferences preferences = base_activity.getPreferences(Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.remove("gad_rdp");
            editor.apply();

            // FB_CCPA LDU off
            String[] restrictions = {};
            // An empty options array turns the limited data use option off again.
            AdSettings.setDataProcessingOptions(restrictions);

            // ApplovinSDK, do not sell off.
            AppLovinPrivacySettings.setDoNotSell(false, base_activity);

            // IronSource.
            IronSource.setMetaData("do_not_sell", "false");

            // Powerstack(UnityAds), privacy consent on.
            MetaData privacyMetaData = new MetaData(base_activity);
            privacyMetaData.set("privacy.consent", true);
            privacyMetaData.commit();

        } else {

            // GoogleAds, Restricted data processing on. (use except COPPA)
            force_restricted_data_processing = true;
            SharedPreferences preferences = base_activity.getPreferences(Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            // Stores gad_rdp=1 in the activity preferences, and the flag above makes
            // makeAdRequestWithExtras attach rdp=1 to every later ad request.
            editor.putInt("gad_rdp", 1);
            editor.apply();

            // FB_CCPA LDU on. (use except COPPA)
            String[] restrictions = {"LDU"};
            AdSettings.setDataProcessingOptions(restrictions, 1, 1000);

            // ApplovinSDK, do not sell on. (use except COPPA)
            AppLovinPrivacySettings.setDoNotSell(true, base_activity);

            // IronSource.
            IronSource.setMetaData("do_not_sell", "true");

            // Powerstack(UnityAds), privacy consent off.
            MetaData privacyMetaData = new MetaData(base_activity);
            privacyMetaData.set("privacy.consent", false);
            privacyMetaData.commit();
        }
    }

    public static void setConsentForFirebase() {

        // Granted unless consent was obtained through the form.
        boolean allow_analytics_storage = true;
        boolean allow_ad_data_storage   = true;
        boolean allow_ad_personalization = true;

        // Every type is granted unless consent was obtained through the form, in which case each
        // one follows the matching IABTCF check.
        if(UserMessagingPlatform.getConsentInformation(base_activity).getConsentStatus() == ConsentInformation.ConsentStatus.OBTAINED) {

            allow_analytics_storage  = hasAnalyticsConsent();
            allow_ad_data_storage    = hasEnoughGoogleAdConsent();          // for adStorage, adUserData
            allow_ad_personalization = hasAdPersonalizeConsent();           // for adPersonalization
        }
        // A CCPA user without native consent loses ad personalization whatever the consent strings
        // say.
        if(isCCPAUser() && hasConsent() == false) { allow_ad_personalization = false;   }

        // Skipped when doInitialize has not created Analytics, which leaves Messaging and
        // Crashlytics collection unchanged as well.
        if(base_activity.mFirebaseAnalytics != null) {

            // Consent type, ad_storage, analytics_storage, ad_user_data, ad_personalization
            EnumMap<FirebaseAnalytics.ConsentType, FirebaseAnalytics.ConsentStatus> consent_map = new EnumMap<>(FirebaseAnalytics.ConsentType.class);
            consent_map.put(FirebaseAnalytics.ConsentType.ANALYTICS_STORAGE, (allow_analytics_storage == true) ? FirebaseAnalytics.ConsentStatus.GRANTED: FirebaseAnalytics.ConsentStatus.DENIED);
            consent_map.put(FirebaseAnalytics.ConsentType.AD_STORAGE, (allow_ad_data_storage == true) ? FirebaseAnalytics.ConsentStatus.GRANTED: FirebaseAnalytics.ConsentStatus.DENIED);
            consent_map.put(FirebaseAnalytics.ConsentType.AD_USER_DATA, (allow_ad_data_storage == true) ? FirebaseAnalytics.ConsentStatus.GRANTED: FirebaseAnalytics.ConsentStatus.DENIED);
            // Personalization needs ad storage too: analytics true, ad storage false and
            // personalization true still give DENIED here.
            consent_map.put(FirebaseAnalytics.ConsentType.AD_PERSONALIZATION, (allow_ad_data_storage == true && allow_ad_personalization == true) ? FirebaseAnalytics.ConsentStatus.GRANTED: FirebaseAnalytics.ConsentStatus.DENIED);
            base_activity.mFirebaseAnalytics.setConsent(consent_map);

            // Messaging auto-init and Crashlytics collection follow analytics storage consent, the
            // same switch as Analytics collection.
            FirebaseMessaging.getInstance().setAutoInitEnabled(allow_analytics_storage);

            FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(allow_analytics_storage);
            base_activity.mFirebaseAnalytics.setAnalyticsCollectionEnabled(allow_analytics_storage);
        }
    }

    /**
     * Tells AppLovin the user is not age-restricted, IronSource that the app is not
     * child-directed, and Unity Ads that the user is over the age limit.
     */
    public static void setConsentForCOPPATrue() {

        // Applovin
        AppLovinPrivacySettings.setIsAgeRestrictedUser(false, base_activity);

        // IronSource
        IronSource.setMetaData("is_child_directed","false");

        // UnityAds
        MetaData coppaMetaData = new MetaData(base_activity);
        coppaMetaData.set("privacy.useroveragelimit", true);
        coppaMetaData.commit();
    }

    //############################
    // AdMob rewarded ad
    //############################

    public static void loadRewardAd() {
        // Before Mobile Ads is ready, loading means restarting the consent flow; the init callback
        // performs the first load itself.
        if(admob_initialize_complete == false) {
            startUMP();
            return;
        }

        // Both are cleared before loading, so canShowRewardAd returns false and does not retry
        // while this load is pending.
        failed_load_reward_ad = false;
        admob_reward = null;

        // Event is processed by UIthread.
        base_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Each load builds a fresh request, so CCPA changes made since the last load
                // apply.
                RewardedAd.load(base_activity, ADMOB_ID_REWARD, makeAdRequestWithExtras(), new RewardedAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadError) {
                        admob_reward = null;
                        failed_load_reward_ad = true;
                    }

                    @Override
                    public void onAdLoaded(@NonNull RewardedAd loadedAd) {
                        // The callback is set on each new ad because a loaded ad can be shown
                        // once; dismissal and show failure both start the next load.
                        admob_reward = loadedAd;
                        admob_reward.setFullScreenContentCallback(new FullScreenContentCallback(){
                            @Override
                            public void onAdShowedFullScreenContent() {
                                // Called when ad is shown.
                            }

                            @Override
                            public void onAdDismissedFullScreenContent() {
                                // Called when ad is dismissed.
                                is_reward_ad_showing = false;
                                // Native code polls isRewardAdClosed to learn the ad has gone and
                                // then calls resetRewardAdClosed.
                                is_reward_ad_closed = true;
                                loadRewardAd();
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                // Called when fullscreen content failed to show.
                                is_reward_ad_showing = false;
                                loadRewardAd();
                            }
                        });
                    }
                });
            }
        });
    }

    public static void showRewardAd() {

        // Event is processed by UIthread.
        base_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // When the ad is still loading and nothing has failed, this does nothing; a failed
                // load is retried instead of shown.
                if(admob_reward != null) {
                    is_reward_ad_showing = true;
                    // finishMovieAd tells native code the reward was earned; the close is reported
                    // separately through is_reward_ad_closed.
                    admob_reward.show(base_activity, new OnUserEarnedRewardListener() {
                        @Override
                        public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
                            // Called when ad is finished watching, get reward.
                            finishMovieAd();
                        }
                    });

                } else if(failed_load_reward_ad) {
                    loadRewardAd();
                }
            }
        });
    }

    public static boolean canShowRewardAd() {
        if(admob_initialize_complete == false) {
            startUMP();
            return false;
        }

        // True only when a loaded ad is waiting; after a failed load this call also starts a retry
        // and returns false.
        boolean ret = (admob_reward != null);

        // Load again when failed before.
        if(ret == false && failed_load_reward_ad == true) {
            loadRewardAd();
        }
        return ret;
    }

    public static boolean isRewardAdShowing() {
        return is_reward_ad_showing;
    }

    public static boolean isRewardAdClosed() {
        return is_reward_ad_closed;
    }

    public static void resetRewardAdClosed() {
        is_reward_ad_closed = false;
    }

    //############################
    // Notification setting
    //############################

    public static boolean isAvailableNotification() {

        Log.i("AppActivity", "isAvailableNotification");

        // 通知が有効化どうか
        boolean ret = false;
        // App-level notifications must be on, and from Android 8 the app channel too; a channel
        // that does not exist counts as disabled, so enabled notifications with no channel give
        // false.
        NotificationManagerCompat manager = NotificationManagerCompat.from(base_activity);
        ret = manager.areNotificationsEnabled();

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // 通知チャンネルの設定を見る
            boolean channel_enable = false;
            String channelId = base_activity.getResources().getString(R.string.default_notification_channel_id);
            NotificationChannel channel = manager.getNotificationChannel(channelId);
            if (channel != null) {
                if (channel.getImportance() != NotificationManager.IMPORTANCE_NONE) {
                    channel_enable = true;
                }
            }
            ret = ret && channel_enable;
        }

        return ret;

    }

    public static void goNotificationSetting() {
        Log.i("AppActivity", "goNotificationSetting");

        Intent intent = new Intent();
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //　アプリの通知設定画面に遷移する
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            // Opens this app's notification settings screen; on Android 8 and newer the package is
            // passed as EXTRA_APP_PACKAGE.
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, base_activity.getPackageName());

        } else {
            //　アプリの通知設定画面に遷移する
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra("app_package", base_activity.getPackageName());
            intent.putExtra("app_uid", base_activity.getApplicationInfo().uid);
        }
        base_activity.startActivity(intent);
    }

    public static void goPermissionSetting() {
        Log.i("AppActivity", "goPermissionSetting");

        Intent intent = new Intent();
        //　アプリの権限画面に遷移する
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The package: URI selects this app's details page, where the user can grant permissions
        // denied earlier.
        intent.setData(Uri.parse("package:" + base_activity.getPackageName()));
        base_activity.startActivity(intent);
    }

    //############################
    // Firebase analytics event
    //############################

    public static void logEventCustom(String event_name) {

        // Events logged before doInitialize has created Analytics are dropped without notice.
        if(base_activity != null) {
            if(base_activity.mFirebaseAnalytics != null) {
                base_activity.mFirebaseAnalytics.logEvent(event_name, null);
            }
        }
    }

    public static String getAnalyticsInstanceId() {

        // Returns the last id received; it stays empty until a request succeeds, and a failed
        // request keeps the previous value.
        if(get_appinstanceid_finished) {
            get_appinstanceid_finished = false;

            // Request instance ID.
            base_activity.mFirebaseAnalytics.getAppInstanceId()
                    .addOnCompleteListener(new OnCompleteListener<String>() {
                        @Override
                        public void onComplete(@NonNull com.google.android.gms.tasks.Task<String> task) {
                            if (task.isSuccessful()) {
                                // Set static value to get from application thread.
                                app_instance_id = task.getResult();
                            }
                            get_appinstanceid_finished = true;
                        }
                    });

            // Wait for complete request.
            while (get_appinstanceid_finished == false) {
                Thread.yield();
            }
        }
        return app_instance_id;
    }

    //############################
    // True time event
    //############################

    public static void initializeTrueTime() {

        // The flag keeps two syncs from running at once; it is cleared on success and after both
        // servers have failed, so getTrueTime can start another attempt.
        if(is_truetime_initializing) { return; }
        is_truetime_initializing = true;
        // The NTP query runs on an RxJava IO thread, so onCreate does not wait for the network.
        TrueTimeRx.build()
                .initializeRx(NTP_POOL_1)
                .subscribeOn(Schedulers.io())
                .subscribe(date -> { is_truetime_initializing = false; },
                        throwable -> {
                            throwable.printStackTrace();

                            // Retry with the second NTP pool.
                            TrueTimeRx.build()
                                .initializeRx(NTP_POOL_2)
                                .subscribeOn(Schedulers.io())
                                .subscribe(date -> { is_truetime_initializing = false;  },
                                           throwable2 -> {
                                               throwable2.printStackTrace();
                                               is_truetime_initializing = false;
                                           });
                        });
    }

    public static long getTrueTime() {

        Date date = null;
        // Until a sync succeeds this returns 0 and starts another attempt, so callers must treat 0
        // as unknown time.
        if(TrueTimeRx.isInitialized()) {
            try {
                date = TrueTimeRx.now();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if(date != null) {
            // Milliseconds are truncated to whole seconds: 5,250 ms gives 5.
            return (date.getTime() / 1000);

        } else {
            initializeTrueTime();
            return 0;
        }
    }

    //############################
    // Native switch function
    //############################

    public static native boolean hasConsent();
    /**
     * Implemented in native code; hasConsent and isCCPAUser drive the CCPA settings, and the
     * notification pair records whether the permission prompt was already shown.
     */
    public static native boolean isCCPAUser();
    /**
     * Receives type 1 with the new_app_id value and type 2 with the new_app_name value from
     * applyRemoteConfig.
     */
    public static native void processRemoteConfig(int remote_config_type, String remote_config_value);
    public static native void finishMovieAd();
    public static native boolean isNotificationPermissionRequested();
    public static native void requestedNotificationPermission();
}
