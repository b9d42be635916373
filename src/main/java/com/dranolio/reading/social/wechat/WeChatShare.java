/*
 * Fixes the target package for AppSharePlatform; nothing else is configured, so session and
 * Moments shares produce the same Intent.
 */
package com.dranolio.reading.social.wechat;

import android.content.Context;

/**
 * WeChat session and Moments (shareType 3 and 4), through an Intent to the app. The appId would
 * register with the vendor SDK, which this build does not have; the Intent needs neither it nor
 * the context.
 */
public class WeChatShare extends AppSharePlatform {

    public WeChatShare(Context context, String appId) {
        super("com.tencent.mm");
    }
}
