/*
 * Tests the update check against the test server's latest-package record, which holds a version
 * code, a forced flag and a message. For the download test the server also serves an APK body.
 * From SettingActivity a newer version shows a dialog, and a confirmed download runs through
 * FileDownloader's service and ends in an install intent whose data is a FileProvider content URI.
 * A forced update is stored in CommonPrefs, and MainActivity shows it again on each resume. The
 * helpers inspect the latest dialog through ShadowDialog.
 */
package com.dranolio.reading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.dranolio.reading.activity.MainActivity;
import com.dranolio.reading.activity.SettingActivity;
import com.dranolio.reading.prefs.CommonPrefs;
import com.dranolio.reading.widget.ThemedDialogBuilder;
import com.liulishuo.filedownloader.services.FileDownloadService;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Properties;

// The download runs first: UpdateDialogHelper keeps its APK folder, and FileProvider its roots, from the
// test that first uses them, and each Robolectric test has its own folders.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class UpdateTest extends AppTestBase {

    /** A newer package from settings shows the dialog; 立即升级 downloads it with a progress notification and offers it to the installer. */
    @Test
    public void downloadFromSettingsOffersInstall() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Properties config = new Properties();
        // test_config.properties gives the path of the app's resource APK, whose bytes serve as a
        // real package body for the download.
        config.load(getClass().getResourceAsStream("/com/android/tools/test_config.properties"));
        server.setApk(Files.readAllBytes(Paths.get(config.getProperty("android_resource_apk"))));
        // Version code 2 counts as newer; versionCompareAndForcedUpdate shows that code 1 is
        // treated as the same version.
        server.setLatestPackage(2, false, "修复问题");
        // the app's start sets FileDownloader up in the background; its service must come after that
        waitFor("app setup", () -> new File(app.getDir("miui_webview", Context.MODE_PRIVATE), "Local Storage").list().length > 0);
        // The separate-process download service is created in this process, and its binder is
        // registered so that bindService for that component returns it.
        Class<? extends FileDownloadService> service = FileDownloadService.SeparateProcessService.class;
        FileDownloadService s = Robolectric.buildService(service).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, service),
                s.onBind(new Intent(app, service)));
        // Registers StatFs figures for the root path, so space queries there have stats to read.
        ShadowStatFs.registerStats("/", 1000, 1000, 1000);

        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        click(settings, settings.findViewById(R.id.setting_check_update));
        waitFor("update dialog", () -> dialogShows("修复问题"));
        clickPositive();
        assertTrue("off Wi-Fi the size is confirmed first", dialogShows(null));
        clickPositive();

        NotificationManager nm = app.getSystemService(NotificationManager.class);
        boolean noted = false;
        Intent install = null;
        // Polls for at most 200 rounds of a 20 ms looper advance plus a 50 ms sleep. The
        // notification check is OR-ed each round because the progress notification is gone by the
        // end, as the last assertion requires.
        for (int k = 0; k < 200 && install == null; k++) {
            // FileDownloader hands its callbacks to the main thread with a delay
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            noted |= !shadowOf(nm).getAllNotifications().isEmpty();
            install = shadowOf(app).getNextStartedActivity();
            Thread.sleep(50);
        }
        assertTrue(noted);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content://com.dranolio.reading.fileprovider", install.getData().toString().replaceAll("(//[^/]*)/.*", "$1"));
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
    }

    /** The same version is no update; a newer forced one is stored and shown on every resume, one dialog at a time. */
    @Test
    public void versionCompareAndForcedUpdate() throws Exception {
        // Version code 1 equals the app's own, so the check ends in the no-update toast and no
        // dialog, even with the forced flag set.
        server.setLatestPackage(1, true, "同版本");
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        click(settings, settings.findViewById(R.id.setting_check_update));
        waitFor("toast", () -> settings.getString(R.string.no_update_hint).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(dialogShows("同版本"));

        server.setLatestPackage(2, true, "必须升级");
        // setup alone triggers MainActivity's own check; no click is needed.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor("forced dialog", () -> dialogShows("必须升级"));
        assertEquals(2, CommonPrefs.getForceUpdateVersionCode());
        // A resume while the forced dialog is up must not open a second one.
        main.pause().resume();
        assertEquals(1, showing());
        ShadowDialog.getLatestDialog().dismiss();
        idle();
        // With the server record cleared, the next resume shows the dialog from the stored version
        // code alone, with an exit option.
        server.clearLatestPackage();
        main.pause().resume();
        assertTrue(dialogShows("必须升级"));
        assertTrue(hasText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "退出"));
    }

    private static void clickPositive() {
        ThemedDialogBuilder.getButton(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * getShownDialogs also returns dialogs that were dismissed, so only those still showing are
     * counted.
     */
    private static int showing() {
        int n = 0;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            n += d.isShowing() ? 1 : 0;
        }
        return n;
    }

    /**
     * A null message accepts any dialog that is showing.
     */
    private static boolean dialogShows(String message) {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d == null || !d.isShowing()) {
            return false;
        }
        return message == null || hasText(d.getWindow().getDecorView(), message);
    }
}
