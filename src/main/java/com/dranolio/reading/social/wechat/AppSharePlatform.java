/*
 * Base class of the three platforms; each subclass fixes only the target package. Every share
 * builds an ACTION_SEND Intent restricted to that package and goes through start. start reports
 * success as soon as startActivity returns, or failure when no matching activity exists. Web page
 * and text shares call onRequest inside send. shareImage calls onRequest itself because it can
 * fail before reaching start.
 */
package com.dranolio.reading.social.wechat;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import com.dranolio.reading.social.share.ShareCallback;
import com.dranolio.reading.social.share.ShareImage;

import java.io.File;

/**
 * No vendor share SDK is in this build, so the share goes to the platform's app as an
 * ACTION_SEND Intent aimed at its package. The app's own share screen then lets the user pick the
 * chat or the timeline/QZone: a plain Intent cannot choose between shareType values of one app.
 * The outcome is known as soon as the Intent is started, so nothing comes back to handleIntent.
 */
abstract class AppSharePlatform implements SharePlatform {

    private final String packageName;

    AppSharePlatform(String packageName) {
        this.packageName = packageName;
    }

    @Override
    public boolean isInstalled(Context context) {
        // Looking up the package serves as the install check: NameNotFoundException means the app
        // is absent.
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    // The link carries the page; the thumbnail image is not sent with text.
    @Override
    public void shareWebPage(int shareType, String title, String summary, String targetUrl, ShareImage image,
                             Activity activity, ShareCallback callback) {
        Intent intent = newIntent("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_TITLE, title);
        // Example: summary S and link L give S, a newline, then L; an empty or null summary sends
        // the link alone.
        intent.putExtra(Intent.EXTRA_TEXT, TextUtils.isEmpty(summary) ? targetUrl : summary + "\n" + targetUrl);
        send(intent, activity, callback);
    }

    // Only an image in a local file can be sent, through the app's FileProvider.
    @Override
    public void shareImage(int shareType, ShareImage image, Activity activity, ShareCallback callback) {
        callback.onRequest();
        // A data: or http(s) image has no file and fails here; onRequest has already run, so the
        // callback still sees onRequest followed by onFailure.
        File file = image == null ? null : image.getFile();
        if (file == null) {
            callback.onFailure(new IllegalArgumentException("the image is not a local file"));
            return;
        }
        Intent intent = newIntent("image/*");
        try {
            // The authority is the app's package name plus ".fileprovider" and must match a
            // declared provider. getUriForFile throws IllegalArgumentException for a file outside
            // the paths that provider shares, and this is reported as a failure.
            Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            // Lets the receiving app read the content URI without holding a storage permission.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (IllegalArgumentException e) {
            callback.onFailure(e);
            return;
        }
        start(intent, activity, callback);
    }

    @Override
    public void shareText(int shareType, String text, Activity activity, ShareCallback callback) {
        Intent intent = newIntent("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        send(intent, activity, callback);
    }

    @Override
    public void handleIntent(Intent intent) {
    }

    @Override
    public void detach() {
    }

    private Intent newIntent(String type) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(type);
        // Pinning the package skips the system chooser; if that app has no ACTION_SEND activity
        // for the type, startActivity throws ActivityNotFoundException.
        intent.setPackage(packageName);
        return intent;
    }

    /**
     * Used by web page and text shares, which cannot fail before starting.
     */
    private void send(Intent intent, Activity activity, ShareCallback callback) {
        callback.onRequest();
        start(intent, activity, callback);
    }

    // Success means the app's share screen was started, not that the user finished sharing.
    private void start(Intent intent, Activity activity, ShareCallback callback) {
        // Only ActivityNotFoundException is caught; any other exception from startActivity reaches
        // the caller without a callback.
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            callback.onFailure(e);
            return;
        }
        callback.onSuccess();
    }
}
