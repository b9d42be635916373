/*
 * Stand-in for com.xiaomi.mipush.sdk.Logger of the Xiaomi push client, which no registry serves.
 * Written from its caller (push/PushManager).
 */
package com.xiaomi.mipush.sdk;

import android.content.Context;

import com.xiaomi.channel.commonutils.logger.LoggerInterface;

/**
 * Keeps the app's logger; the push stand-in writes its own lines through it.
 */
public class Logger {

    private static volatile LoggerInterface logger;

    private Logger() {
    }

    public static void setLogger(Context context, LoggerInterface newLogger) {
        logger = newLogger;
    }

    static void log(String content) {
        LoggerInterface current = logger;
        if (current != null) {
            current.log(content);
        }
    }
}
