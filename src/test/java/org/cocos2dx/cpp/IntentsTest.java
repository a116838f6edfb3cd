/*
 * Robolectric tests for AppActivity's static helpers that hand work to other apps: mail, sharing,
 * the website, the store, launching other apps, the review flow, the exit dialog and screenshot
 * sharing. Each test relaunches the activity through Launch. Where a helper needs a handler, the
 * test registers a matching activity with the shadow package manager. It then calls the helper and
 * inspects the next intent the activity started. Mail and sharing go through a chooser, and chosen
 * unwraps the intent inside it.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.play.core.review.ReviewManager;
import com.kazuyakamioka.catisle.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class IntentsTest {

    private AppActivity activity;
    /**
     * Shadow of the activity's package manager, used to make intents resolve to installed apps.
     */
    private ShadowPackageManager packages;

    @Before
    public void launch() throws Exception {
        activity = Launch.launch();
        packages = shadowOf(activity.getPackageManager());
    }

    // Installs an app whose activity handles the intent.
    private void installHandler(Intent intent) {
        // Registering this ResolveInfo makes the package manager report a handler for intents
        // matching the given one.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.other.handler";
        info.activityInfo.name = "com.other.handler.Main";
        packages.addResolveInfoForIntent(intent, info);
    }

    // The intent inside the chooser that the app started last.
    private Intent chosen() {
        // getNextStartedActivity consumes the intent it returns, so each call sees the next one
        // started; if nothing was started, the getAction call fails on null.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The Class overload of getParcelableExtra requires API 33 or later.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    }

    @Test
    public void mailIsComposedOnlyWithAMailApp() {
        AppActivity.composeMail("player@example.com", "Hello", "Text");
        // With no mail app installed, composeMail starts nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());

        installHandler(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")));
        // A null subject leaves EXTRA_SUBJECT out of the intent.
        AppActivity.composeMail("player@example.com", null, "Text");
        Intent mail = chosen();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:", mail.getDataString());
        assertArrayEquals(new String[]{ "player@example.com" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Text", mail.getStringExtra(Intent.EXTRA_TEXT));
        assertFalse(mail.hasExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void textOrPictureIsShared() {
        installHandler(new Intent(Intent.ACTION_SEND).setType("text/plain"));
        installHandler(new Intent(Intent.ACTION_SEND).setType("image/jpeg"));

        // A null second argument shares plain text, and a content URI shares a JPEG through
        // EXTRA_STREAM.
        AppActivity.commonShare("Play with me", null);
        Intent text = chosen();
        assertEquals("text/plain", text.getType());
        assertEquals("Play with me", text.getStringExtra(Intent.EXTRA_TEXT));

        AppActivity.commonShare("My island", "content://a.provider/shot.jpg");
        Intent picture = chosen();
        assertEquals("image/jpeg", picture.getType());
        assertEquals(Uri.parse("content://a.provider/shot.jpg"), picture.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
    }

    @Test
    public void websiteStoreAndOtherAppsAreOpened() {
        AppActivity.toWebsite("https://example.com/news");
        Intent website = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, website.getAction());
        assertEquals("https://example.com/news", website.getDataString());

        AppActivity.toStore("com.other.game");
        // The referrer is URL-encoded, so utm_source=PACKAGE_ID appears as utm_source%3D followed
        // by the package id.
        assertEquals("https://play.google.com/store/apps/details?id=com.other.game&referrer=utm_source%3D" + AppActivity.PACKAGE_ID,
                shadowOf(activity).getNextStartedActivity().getDataString());

        ComponentName game = new ComponentName("com.other.game", "com.other.game.Main");
        // toApp needs an activity with a MAIN and LAUNCHER filter to find a launch intent, and a
        // package without one starts nothing.
        packages.addActivityIfNotPresent(game);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(game, launcher);
        AppActivity.toApp("com.other.game");
        assertEquals(game, shadowOf(activity).getNextStartedActivity().getComponent());
        AppActivity.toApp("com.missing.game");
        assertNull(shadowOf(activity).getNextStartedActivity());

        assertTrue(AppActivity.isAlreadyInstalled("com.other.game"));
        assertFalse(AppActivity.isAlreadyInstalled("com.missing.game"));
    }

    @Test
    public void reviewFlowIsLaunched() {
        // The counter is static and survives between tests, so it is cleared first.
        ReviewManager.launchedFlows = 0;
        AppActivity.requestReview();
        assertEquals(1, ReviewManager.launchedFlows);
    }

    @Test
    public void exitAsksFirstUnlessToldNot() throws Exception {
        AppActivity.exitApp(false);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.exitapp), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals(activity.getString(R.string.no), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // The negative button only dismisses the dialog, and the activity keeps running.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());

        AppActivity.exitApp(false);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.yes), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());

        // The previous activity is finishing, so a new one is launched before exitApp(true)
        // finishes it at once.
        activity = Launch.launch();
        AppActivity.exitApp(true);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void screenshotIsSharedThroughTheFileProvider() {
        // As on a device, the app's external files lie under the external storage root.
        String files = activity.getExternalFilesDir(null).getPath();
        // The root is the part of the external files path before /Android/data/; for
        // /x/Android/data/p/files it is /x.
        String root = files.substring(0, files.indexOf("/Android/data/"));
        ShadowEnvironment.setExternalStorageDirectory(new File(root).toPath());

        assertTrue(AppActivity.hasWriteExternalStoragePermission());
        String path = AppActivity.getScreenshotSavePath();
        assertEquals(new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "screenshot.jpg").getPath(), path);
        String uri = AppActivity.savePicture(path);
        // The URI is the package id plus .provider, the external_path root name and the path
        // relative to the storage root, so /x/Android/data/p/files/Pictures/screenshot.jpg ends in
        // external_path/Android/data/p/files/Pictures/screenshot.jpg.
        assertEquals("content://" + AppActivity.PACKAGE_ID + ".provider/external_path" + path.substring(root.length()), uri);

        installHandler(new Intent(Intent.ACTION_SEND).setType("image/jpeg"));
        AppActivity.commonShare("My island", uri);
        assertEquals(Uri.parse(uri), chosen().getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));

        // A path outside every root the provider declares is refused with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> AppActivity.savePicture("/proc/screenshot.jpg"));
    }
}
