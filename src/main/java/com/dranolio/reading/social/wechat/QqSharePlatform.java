/*
 * Fixes the target package for AppSharePlatform; nothing else is configured, so QQ and QZone
 * shares produce the same Intent.
 */
package com.dranolio.reading.social.wechat;

import android.content.Context;

/**
 * QQ and QZone (shareType 1 and 2), through an Intent to the app. The appId would
 * register with the vendor SDK, which this build does not have; the Intent needs neither it nor
 * the context.
 */
public class QqSharePlatform extends AppSharePlatform {

    public QqSharePlatform(Context context, String appId) {
        super("com.tencent.mobileqq");
    }
}
