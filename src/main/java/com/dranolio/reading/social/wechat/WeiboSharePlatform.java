/*
 * Fixes the target package for AppSharePlatform; isInstalled checks that package, and every share
 * Intent is aimed at it.
 */
package com.dranolio.reading.social.wechat;

import android.content.Context;

/**
 * Weibo (shareType 5), through an Intent to the app. The appKey would
 * register with the vendor SDK, which this build does not have; the Intent needs neither it nor
 * the context.
 */
public class WeiboSharePlatform extends AppSharePlatform {

    public WeiboSharePlatform(Context context, String appKey) {
        super("com.sina.weibo");
    }
}
