/*
 * Forwards only error messages and Throwables to EventTracker.trackEvent; print, debug, warn and
 * info do nothing. Both paths meet in send, which reads LogManager's config at call time, so
 * changing the level stops or resumes sending at once.
 */
package com.dranolio.reading.logging;

import android.util.Log;

import com.dranolio.reading.analytics.EventTracker;

/**
 * Sends errors and exceptions to the app's server as tracker events: path "log", category "error"
 * or "exception", action the tag, name the message, info the stack trace. Other levels are not
 * sent. Nothing is sent unless LogManager's config has level 0.
 */
public class RemoteLogger implements LogTarget {

    @Override
    public void print(String str) {
    }

    @Override
    public void debug(String tag, String msg) {
    }

    @Override
    public void log(String tag, Throwable t) {
        send("exception", tag, null, t);
    }

    @Override
    public void log(String tag, String msg, Throwable t) {
        // A message without a Throwable is not sent here, while log(tag, t) sends even when t is
        // null.
        if (t != null) {
            send("exception", tag, msg, t);
        }
    }

    @Override
    public void error(String tag, String msg) {
        send("error", tag, msg, null);
    }

    @Override
    public void warn(String tag, String msg) {
    }

    @Override
    public void info(String tag, String msg) {
    }

    /**
     * Example: error("Net", "timeout") sends path "log", category "error", action "Net", name
     * "timeout" and no info.
     */
    private void send(String category, String tag, String msg, Throwable t) {
        LogConfig config = LogManager.getConfig();
        if (config == null || config.getLogLevel() != 0) {
            return;
        }
        // trackEvent always puts the action, and a null query value would fail the request.
        EventTracker.trackEvent("log", category, tag == null ? "" : tag, msg,
                t == null ? null : Log.getStackTraceString(t), null);
    }
}
