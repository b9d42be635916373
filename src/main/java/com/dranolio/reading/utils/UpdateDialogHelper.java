/*
 * Shows a single app-update dialog and starts the APK download when the user accepts. A showing
 * flag on the singleton blocks a second dialog until the first is dismissed. Accepting checks
 * connectivity first and asks again on non-Wi-Fi networks; a forced upgrade can't be cancelled
 * with the back key, and its negative button closes every tracked activity and kills the process.
 * Cancelling, exiting and starting a download each record an analytics event.
 */
package com.dranolio.reading.utils;

import android.app.Activity;
import android.app.AlertDialog;

import com.dranolio.reading.R;
import com.dranolio.reading.logging.LogManager;
import com.dranolio.reading.manager.UpdateManager;
import com.dranolio.reading.analytics.EventTracker;
import com.dranolio.reading.utils.url.UrlParser;
import com.dranolio.reading.widget.ThemedDialogBuilder;
import com.liulishuo.filedownloader.FileDownloader;

import java.io.File;
import java.lang.ref.WeakReference;

public class UpdateDialogHelper {
    /**
     * Set when the dialog is shown, cleared by its dismiss listener.
     */
    private boolean showing = false;

    private UpdateDialogHelper() {
    }

    public static UpdateDialogHelper getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private static class SingletonHolder {
        private static UpdateDialogHelper INSTANCE = new UpdateDialogHelper();
    }

    /**
     * Evaluated once when the class is first used, so the app context has to exist by then; APKs
     * are saved into the app's external cache directory.
     */
    private static final String apkDir = ActivityTracker.getAppContext().getExternalCacheDir() + File.separator;

    public void showUpdateDialog(Activity activity, String message, String apkUrl, int apkSize,
                                 boolean isForcedUpgrade) {
        // A second request while the dialog is up is logged and dropped, not queued.
        if (showing) {
            LogManager.error("UpdateDialogHelper", "updateDialog has been already showing");
            return;
        }

        ThemedDialogBuilder builder = new ThemedDialogBuilder(activity);
        builder.setTitle(R.string.update_alert_title)
                .setMessage(message)
                .setCancelable(!isForcedUpgrade) // 返回键
                .setPositiveButton("立即升级", (dialogInterface, which) -> {
                    if (!NetworkMonitor.isNetworkAvailable())
                        ToastUtils.show(R.string.network_disconnect_hint);
                    else {
                        // On Wi-Fi the download starts at once. Otherwise the user confirms after
                        // seeing the size in MB, e.g. apkSize 15728640 shows 15.0.
                        if (NetworkMonitor.isWifi()) {
                            downloadApk(activity, apkUrl, isForcedUpgrade);
                        } else {
                            ThemedDialogBuilder dialogBuilder = new ThemedDialogBuilder(activity, ThemedDialogBuilder.DialogStyle.ALERT);
                            dialogBuilder.setMessage(String.format(ActivityTracker.getAppContext().getResources().getString(
                                    R.string.mobile_update_hint_message), apkSize / 1024.0f / 1024.0f))
                                    .setPositiveButton("升级", (dialogInterface1, i) -> downloadApk(activity, apkUrl, isForcedUpgrade))
                                    .setNegativeButton("取消", null)
                                    .setPositiveTextColor(ActivityTracker.getAppContext().getResources().getColor(R.color.dialog_delete_positive_button_text_color))
                                    .setNegativeTextColor(ActivityTracker.getAppContext().getResources().getColor(R.color.dialog_delete_positive_button_text_color))
                                    .show();
                        }
                    }
                });
        if (isForcedUpgrade) {
            builder.setNegativeButton("退出", (dialogInterface, which) -> {
                // Activities are held weakly, so references to already collected ones come back
                // null and are skipped.
                for (WeakReference<Activity> reference : ActivityTracker.getCreatedActivities()) {
                    Activity trackedActivity = reference.get();
                    if (trackedActivity != null)
                        trackedActivity.finish();
                }
                // 退出App后，杀掉进程
                EventTracker.trackEvent("设置页面", "设置页面", "点击",
                        "弹层取消", null, null);
                // Killing the process after finishing the activities ends the app instead of
                // leaving it running with no screen.
                android.os.Process.killProcess(android.os.Process.myPid());
            });
        } else {
            builder.setNegativeButton("取消", (dialogInterface, which) -> EventTracker.trackEvent("设置页面", "设置页面", "点击",
                    "弹层取消", null, null));
        }

        // showing is set only after show() returns, and the dismiss listener resets it whichever
        // way the dialog closes, including the back key when the upgrade isn't forced.
        AlertDialog dialog = builder.show();
        showing = true;
        dialog.setOnDismissListener(dialog1 -> showing = false);
    }

    /**
     * Saves to apkDir under the name UrlParser takes from the URL plus .apk;
     * UpdateManager.ApkDownloadListener receives the activity and the forced flag to handle the
     * outcome.
     */
    private void downloadApk(final Activity activity, final String apkUrl, final boolean isForcedUpgrade) {
        FileDownloader.getImpl()
                .create(apkUrl)
                .setPath(apkDir + UrlParser.getFileName(apkUrl) + ".apk")
                .setListener(new UpdateManager.ApkDownloadListener(activity, isForcedUpgrade))
                .start();

        // The event is recorded right after the download is queued, not when it finishes.
        EventTracker.trackEvent("设置页面", "设置页面", "点击",
                "弹层立即升级", null, null);
    }
}
