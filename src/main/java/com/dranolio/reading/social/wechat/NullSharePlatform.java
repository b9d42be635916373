/*
 * A do-nothing SharePlatform, so callers can hold a non-null platform for any shareType.
 * isInstalled always answers false, so the share methods are not expected to run. If one does run,
 * the callback gets neither onRequest nor an outcome.
 */
package com.dranolio.reading.social.wechat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.dranolio.reading.social.share.ShareCallback;
import com.dranolio.reading.social.share.ShareImage;

/**
 * The platform for an unknown shareType: never installed, so ShareManager reports failure before
 * any share method is called. The methods do nothing.
 */
public class NullSharePlatform implements SharePlatform {

    @Override
    public boolean isInstalled(Context context) {
        // Constant false, whatever the context, even null.
        return false;
    }

    @Override
    public void shareWebPage(int shareType, String title, String summary, String targetUrl, ShareImage image,
                             Activity activity, ShareCallback callback) {
    }

    @Override
    public void shareImage(int shareType, ShareImage image, Activity activity, ShareCallback callback) {
    }

    @Override
    public void shareText(int shareType, String text, Activity activity, ShareCallback callback) {
    }

    @Override
    public void handleIntent(Intent intent) {
    }

    @Override
    public void detach() {
    }
}
