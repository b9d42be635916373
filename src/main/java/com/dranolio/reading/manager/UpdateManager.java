/*
 * Checks the server for a newer APK, prompts the user, and tracks and installs the download.
 * checkUpdate sends the installed version code and can show a blocking loading dialog. When the
 * reply has code 0 and a higher version, it stores force-update details in CommonPrefs and hands
 * the package info to UpdateDialogHelper. ApkDownloadListener mirrors a FileDownloader task in a
 * notification and an optional dialog. On completion it calls installApk, which opens the system
 * installer for the saved file.
 */
package com.dranolio.reading.manager;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import com.dranolio.reading.R;
import com.dranolio.reading.model.ModeBase;
import com.dranolio.reading.network.ApiServices;
import com.dranolio.reading.prefs.CommonPrefs;
import com.dranolio.reading.analytics.EventTracker;
import com.dranolio.reading.utils.ActivityTracker;
import com.dranolio.reading.utils.NotificationHelper;
import com.dranolio.reading.utils.ParseUtils;
import com.dranolio.reading.utils.PackageUtils;
import com.dranolio.reading.utils.ToastUtils;
import com.dranolio.reading.utils.UpdateDialogHelper;
import com.dranolio.reading.widget.ThemedDialogBuilder;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity;

import java.io.File;
import java.lang.ref.WeakReference;

public class UpdateManager {
    @SuppressLint("CheckResult")
    public static void checkUpdate(RxAppCompatActivity lifecycleOwner, boolean needAlert) {
        // Created up front so doOnSubscribe can show it and doFinally can dismiss it; it is shown
        // only when needAlert is set.
        final AlertDialog progressDialog = new ThemedDialogBuilder(lifecycleOwner,
                ThemedDialogBuilder.DialogStyle.LOADING)
                .setMessage(R.string.update_checking_alert_message)
                .setCancelable(false)
                .create();

        // The subscribeOn nearest the API call puts the request on the io scheduler. The later
        // subscribeOn(mainThread) runs the subscription pass, including doOnSubscribe, on the main
        // thread where the dialog can be shown. bindToLifecycle disposes the chain at the matching
        // lifecycle end, and doFinally, which runs on completion, error or disposal, then
        // dismisses the dialog.
        ApiServices.getConfigApi()
                .updateApk(PackageUtils.getVersionCode())
                .subscribeOn(Schedulers.io())
                .compose(lifecycleOwner.bindToLifecycle())
                .doOnSubscribe(d -> {
                    if (needAlert) {
                        progressDialog.show();
                    }
                })
                .subscribeOn(AndroidSchedulers.mainThread())
                .map(ModeBase::getData)
                .doFinally(() -> {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(updateModel -> {
                    // Both sides are compared as integers: installed 120 and server "121" give 121
                    // > 120, so the dialog shows. A non-zero code or an equal version falls to the
                    // branch below.
                    if (updateModel.getCode() == 0 && ParseUtils.parseInt(updateModel.getPackageInfo().getVersionCode()) > PackageUtils.getVersionCode()) {
                        boolean isForce = updateModel.getPackageInfo().getForceUpdate() != 0;
                        if (isForce) {
                            // The forced version, URL, message and size are kept in CommonPrefs so
                            // they outlive this response.
                            CommonPrefs.setForceUpdateVersionCode(ParseUtils.parseInt(updateModel.getPackageInfo().getVersionCode()));
                            CommonPrefs.setForceUpdateUrl(updateModel.getPackageInfo().getPkgUrl());
                            CommonPrefs.setForceUpdateMessage(updateModel.getPackageInfo().getMessages());
                            CommonPrefs.setForceUpdatePkgSize(updateModel.getPackageInfo().getPkgSize());
                        }
                        UpdateDialogHelper.getInstance().showUpdateDialog(lifecycleOwner, updateModel.getPackageInfo().getMessages(), updateModel.getPackageInfo().getPkgUrl(),updateModel.getPackageInfo().getPkgSize(), isForce);
                        EventTracker.trackEvent("设置页面", "设置页面", "曝光", "发现新版本弹层", null, null);
                    } else if (needAlert) {
                        // The no-update toast appears only for checks with needAlert set; failed
                        // requests only print the stack trace.
                        ToastUtils.show(R.string.no_update_hint);
                        EventTracker.trackEvent("设置页面", "设置页面", "曝光", "已经是最新版本弹层", null, null);
                    }
                }, Throwable::printStackTrace);
    }

    public static class ApkDownloadListener extends FileDownloadListener {
        private boolean showProgress;
        /**
         * Held weakly so a running download does not keep the activity from being collected;
         * pending checks it before building the dialog.
         */
        private WeakReference<Activity> activityRef;
        private AlertDialog progressDialog;
        private NotificationHelper notificationHelper;
        private Notification.Builder notificationBuilder;

        public ApkDownloadListener(Activity activity, boolean showProgress) {
            this.showProgress = showProgress;
            this.activityRef = new WeakReference<>(activity);
            notificationHelper = new NotificationHelper(ActivityTracker.getAppContext());
            // The notification starts at 0% and is reused by pending and progress. It is always
            // shown under the id R.string.app_name, which completed and error also cancel.
            notificationBuilder = notificationHelper.buildNotification(String.format(ActivityTracker.getAppContext().getString(R.string.downloading_app), "0%"), "");
        }

        @Override
        protected void warn(BaseDownloadTask task) {

        }

        @Override
        protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
            // Computed in float so 100 * soFarBytes cannot overflow int on large files; 512 of
            // 2048 bytes gives 25.
            int percent = (int) (100.0f * soFarBytes / totalBytes);
            notificationBuilder.setProgress(100, percent, false);
            notificationBuilder.setContentTitle(String.format(ActivityTracker.getAppContext().getString(R.string.downloading_app), percent + "%"));
            notificationHelper.showNotification(R.string.app_name, notificationBuilder);
        }

        @Override
        protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
            // The dialog is created only when showProgress is set and the activity still exists,
            // so progressDialog may stay null; every dismissal checks for that.
            if (showProgress && activityRef.get() != null) {
                progressDialog = new ThemedDialogBuilder(activityRef.get(), ThemedDialogBuilder.DialogStyle.LOADING)
                        .setMessage(R.string.update_downloading_alert_message)
                        .setCancelable(false)
                        .show();
            }
            int percent = (int) (100.0f * soFarBytes / totalBytes);
            notificationBuilder.setProgress(100, percent, false);
            notificationBuilder.setContentTitle(String.format(ActivityTracker.getAppContext().getString(R.string.downloading_app), percent + "%"));
            notificationHelper.showNotification(R.string.app_name, notificationBuilder);
        }

        @Override
        protected void completed(BaseDownloadTask task) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            notificationHelper.cancelNotification(R.string.app_name);
            // The notification is cleared before the installer is started with the downloaded
            // path.
            UpdateManager.installApk(task.getPath());
        }

        @Override
        protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
            // A pause closes the dialog but leaves the progress notification in place.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }

        @Override
        protected void error(BaseDownloadTask task, Throwable e) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            notificationHelper.cancelNotification(R.string.app_name);
            e.printStackTrace();
        }
    }

    public static void installApk(String file) {
        File sourceFile = new File(file);
        // A missing file is ignored without any message.
        if (!sourceFile.exists()) {
            return;
        }
        // Files that PackageUtils.isArchiveOfThisApp rejects are not opened.
        if (PackageUtils.isArchiveOfThisApp(file)) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri contentUri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                String authorities = ActivityTracker.getAppContext().getPackageName() + ".fileprovider";
                contentUri = FileProvider.getUriForFile(ActivityTracker.getAppContext(), authorities, sourceFile);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                contentUri = Uri.parse("file://" + sourceFile);
            }
            intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
            // Required because the activity is started from the application context, not from an
            // activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ActivityTracker.getAppContext().startActivity(intent);
        }
    }
}
