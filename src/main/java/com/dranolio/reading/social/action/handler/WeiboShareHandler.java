/*
 * Gives the name Weibo to ShareHandler, whose execute receives the activity, listener and flag
 * again and reports failure.
 */
package com.dranolio.reading.social.action.handler;

import android.app.Activity;

import com.dranolio.reading.social.action.ShareResultListener;

public class WeiboShareHandler extends ShareHandler {

    public WeiboShareHandler(Activity activity, ShareResultListener listener, boolean sandboxMode) {
        super("Weibo");
    }
}
