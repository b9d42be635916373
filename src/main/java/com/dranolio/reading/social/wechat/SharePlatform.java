/*
 * The contract ShareManager uses for each target: isInstalled first, then one share method that
 * reports through the ShareCallback, then handleIntent for results that come back, and detach on
 * reset.
 */
package com.dranolio.reading.social.wechat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.dranolio.reading.social.share.ShareCallback;
import com.dranolio.reading.social.share.ShareImage;

/**
 * One share target app. shareType is ShareManager's: 1 QQ, 2 QZone, 3 WeChat session, 4 WeChat
 * Moments, 5 Weibo.
 */
public interface SharePlatform {

    /**
     * AppSharePlatform answers by looking up the package; NullSharePlatform always answers false.
     */
    boolean isInstalled(Context context);

    void shareWebPage(int shareType, String title, String summary, String targetUrl, ShareImage image,
                      Activity activity, ShareCallback callback);

    void shareImage(int shareType, ShareImage image, Activity activity, ShareCallback callback);

    void shareText(int shareType, String text, Activity activity, ShareCallback callback);

    /** A result the platform's app sent back to _ShareActivity. */
    void handleIntent(Intent intent);

    /** Called when the share state is reset; the platform lets go of what it holds. */
    void detach();
}
