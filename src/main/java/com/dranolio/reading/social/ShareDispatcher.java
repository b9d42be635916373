/*
 * Runs one share on a platform chosen by a static type code. It builds the matching handler and
 * keeps it so that later activity results can be forwarded to it. The platform type, listener and
 * sandbox flag are static state that launch reads when it is called.
 */
package com.dranolio.reading.social;

import android.app.Activity;
import android.content.Intent;

import com.dranolio.reading.social.action.ShareResultListener;
import com.dranolio.reading.social.action.handler.QqShareHandler;
import com.dranolio.reading.social.action.handler.ShareHandler;
import com.dranolio.reading.social.action.handler.WechatShareHandler;
import com.dranolio.reading.social.action.handler.WeiboShareHandler;

public class ShareDispatcher {

    private static int platformType;
    private static ShareResultListener listener;
    private static boolean sandboxMode;
    private static ShareHandler handler;

    /**
     * Builds a handler for platformType 1, 2 or 3 and runs it. Any other value reports failure to the
     * listener, if one is set, and finishes the activity, leaving the previous handler in place.
     */
    static void launch(Activity activity) {
        switch (platformType) {
            case 1:
                handler = new QqShareHandler(activity, listener, sandboxMode);
                break;
            case 2:
                handler = new WechatShareHandler(activity, listener, sandboxMode);
                break;
            case 3:
                handler = new WeiboShareHandler(activity, listener, sandboxMode);
                break;
            default:
                if (listener != null) {
                    listener.onFailure(new Exception("unknown platform"));
                }
                if (activity != null && !activity.isFinishing()) {
                    activity.finish();
                }
                return;
        }
        // The handler receives the same listener and sandbox flag twice, once at construction and
        // again here.
        handler.execute(activity, listener, sandboxMode);
    }

    static void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results go to the most recently built handler; before any successful launch they are
        // dropped.
        if (handler != null) {
            handler.handleResult(requestCode, resultCode, data);
        }
    }
}
