package com.dranolio.reading.push;

import android.content.Context;

import com.dranolio.reading.DebugHelper;
import com.dranolio.reading.logging.LogManager;
import com.dranolio.reading.utils.ActivityTracker;
import com.xiaomi.a.a.c.a_2;
import com.xiaomi.mipush.sdk.e_2;
import com.xiaomi.mipush.sdk.f;
import com.xiaomi.mipush.sdk.j;

public class PushManager {

    /**
     * Set by the register callback. It stays null until a successful result arrives, or when that
     * result carried no arguments.
     */
    private static String regId;

    /**
     * Registers using the app context. In debug mode the SDK's log output also goes to LogManager:
     * throwables through log, plain messages through debug.
     */
    public static void register() {
        f.a(ActivityTracker.getAppContext(), "MIPUSH_APP_ID", "MIPUSH_APP_KEY");
        if (DebugHelper.isDebugMode()) {
            a_2 logger = new a_2() {

                @Override
                public void a(String content, Throwable t) {
                    LogManager.log("mipush", content, t);
                }

                @Override
                public void a(String content) {
                    LogManager.debug("mipush", content);
                }
            };
            e_2.a(ActivityTracker.getAppContext(), logger);
        }

    }

    public static void unregister() {
        f.g(ActivityTracker.getAppContext());
    }

    public static void handlePassThroughMessage(Context context, j message) {

    }

    public static void setRegId(String regId) {
        PushManager.regId = regId;
    }

}
