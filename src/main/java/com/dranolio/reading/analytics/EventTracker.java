/*
 * Sends analytics events to a remote tracking API and keeps one process-wide session id.
 * trackEvent turns its arguments into a map with short keys and passes it to track, which sends
 * the request on an IO thread and ignores the reply. getSessionId creates a 32-digit hex id the
 * first time it is called and replaces it once the session start is more than 30 minutes old. The
 * id and its start time are static, so every caller in the process shares them, and
 * setSessionStartTime changes when the next rotation happens.
 */
package com.dranolio.reading.analytics;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import com.dranolio.reading.network.ApiServices;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class EventTracker {

    /**
     * In milliseconds, to match differences of System.currentTimeMillis().
     */
    private static final long INTERVAL_SESSION = 1800000;

    /**
     * Starts empty so that the first getSessionId call creates an id.
     */
    private static String sessionId = "";

    private static long sessionStartTime;

    /**
     * The Disposable from subscribe is dropped, so a request can't be cancelled once sent; success
     * is ignored and errors are only printed.
     */
    @SuppressLint("CheckResult")
    public static void track(final Map<String, String> params) {
        ApiServices.getEventTrackApi()
                .eventTrack(params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        result -> {
                        },
                        Throwable::printStackTrace);
    }

    public static void trackEvent(String path,
                                  String event_category,
                                  String event_action,
                                  String event_name,
                                  String event_info,
                                  String extra_value) {
        // path, e_c and e_a are always put, even when null or empty; the other three keys are
        // added only when their value is neither null nor "".
        Map<String, String> params = new HashMap<>();
        params.put("path", path);
        params.put("e_c", event_category);
        params.put("e_a", event_action);
        if (!TextUtils.isEmpty(event_name)) {
            params.put("e_n", event_name);
        }
        if (!TextUtils.isEmpty(event_info)) {
            params.put("e_x", event_info);
        }
        if (!TextUtils.isEmpty(extra_value)) {
            params.put("e_v", extra_value);
        }
        track(params);
    }

    /**
     * Example: an id created at time 0 is still returned at 1,800,000 ms, because the test is
     * strictly greater, and is replaced at 1,800,001 ms.
     */
    public static String getSessionId() {
        if (TextUtils.isEmpty(sessionId)) {
            sessionId = randomHex(32);
            sessionStartTime = System.currentTimeMillis();
        }
        long now = System.currentTimeMillis();
        if (now - sessionStartTime > INTERVAL_SESSION) {
            // create a new session once 30 minutes have passed since the session start time
            sessionId = randomHex(32);
            sessionStartTime = System.currentTimeMillis();
        }
        return sessionId;
    }

    /**
     * Changes only the start time and not the id, so a time more than 30 minutes in the past makes
     * the next getSessionId call create a new id.
     */
    public static void setSessionStartTime(long time) {
        sessionStartTime = time;
    }

    /**
     * Builds the string one digit at a time: nextInt(16) gives 0 to 15, and toHexString turns it
     * into a single character, 0 to 9 or a to f, so len 32 gives 32 characters. If anything
     * throws, it returns "".
     */
    private static String randomHex(int len) {
        try {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < len; i++) {
                Random rand = new Random();
                sb.append(Integer.toHexString(rand.nextInt(16)));
            }
            return sb.toString().toLowerCase();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }
}
