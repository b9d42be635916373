/*
 * Gives the name WeChat to ShareHandler, whose execute receives the activity, listener and flag
 * again and reports failure.
 */
package com.dranolio.reading.social.action.handler;

import android.app.Activity;

import com.dranolio.reading.social.action.ShareResultListener;

public class WechatShareHandler extends ShareHandler {

    public WechatShareHandler(Activity activity, ShareResultListener listener, boolean sandboxMode) {
        super("WeChat");
    }
}
