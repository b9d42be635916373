/*
 * Wraps the MiPush client: register() registers with the app context from ActivityTracker and, in
 * debug mode, routes the SDK's log output into LogManager, while unregister() undoes the
 * registration. The registration id arrives later through setRegId, called from the receiver's
 * register result.
 */
package com.dranolio.reading.push;

import android.content.Context;

import com.dranolio.reading.DebugHelper;
import com.dranolio.reading.logging.LogManager;
import com.dranolio.reading.utils.ActivityTracker;
import com.xiaomi.channel.commonutils.logger.LoggerInterface;
import com.xiaomi.mipush.sdk.Logger;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mipush.sdk.MiPushMessage;

public class PushManager {

    private static String regId;

    public static void register() {
        MiPushClient.registerPush(ActivityTracker.getAppContext(), "MIPUSH_APP_ID", "MIPUSH_APP_KEY");
        if (DebugHelper.isDebugMode()) {
            // Messages with a throwable go to LogManager.log and plain messages to
            // LogManager.debug, both under the tag mipush.
            LoggerInterface logger = new LoggerInterface() {

                @Override
                public void log(String content, Throwable t) {
                    LogManager.log("mipush", content, t);
                }

                @Override
                public void log(String content) {
                    LogManager.debug("mipush", content);
                }

                @Override
                public void setTag(String tag) {
                }
            };
            Logger.setLogger(ActivityTracker.getAppContext(), logger);
        }

    }

    public static void unregister() {
        MiPushClient.unregisterPush(ActivityTracker.getAppContext());
    }

    public static void handlePassThroughMessage(Context context, MiPushMessage message) {

    }

    public static void setRegId(String regId) {
        PushManager.regId = regId;
    }

}
