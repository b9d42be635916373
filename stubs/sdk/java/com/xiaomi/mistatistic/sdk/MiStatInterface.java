/*
 * Stand-in for com.xiaomi.mistatistic.sdk.MiStatInterface of the MiStat analytics SDK, which no
 * registry serves. Written from its callers (NewsApplication, fragment/BaseFragment).
 */
package com.xiaomi.mistatistic.sdk;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps what it is told and sends nothing: the settings, and the pages started and ended. A page
 * started with an empty name is recorded under the context's class name.
 */
public class MiStatInterface {

    private static String appId;
    private static String appKey;
    private static String channel;
    private static int uploadPolicy;
    private static long uploadInterval;
    private static boolean logEnabled;
    private static boolean exceptionCatcherEnabled;

    private static String currentPage;

    private static final List<String> pageLog = new ArrayList<>();

    private MiStatInterface() {
    }

    public static synchronized void initialize(Context context, String id, String key, String channelName) {
        appId = id;
        appKey = key;
        channel = channelName;
    }

    public static synchronized void setUploadPolicy(int policy, long interval) {
        uploadPolicy = policy;
        uploadInterval = interval;
    }

    public static synchronized void enableLog() {
        logEnabled = true;
    }

    public static synchronized void enableExceptionCatcher(boolean enabled) {
        exceptionCatcherEnabled = enabled;
    }

    public static synchronized void recordPageStart(Context context, String pageName) {
        currentPage = TextUtils.isEmpty(pageName) ? context.getClass().getName() : pageName;
        pageLog.add("start " + currentPage);
    }

    public static synchronized void recordPageEnd() {
        pageLog.add("end " + currentPage);
        currentPage = null;
    }

    /**
     * The page started last and not yet ended, or null.
     */
    public static synchronized String getCurrentPage() {
        return currentPage;
    }

    /**
     * Every start and end in order, as "start PAGE" and "end PAGE" (PAGE null for an end with no
     * page started).
     */
    public static synchronized List<String> getPageLog() {
        return new ArrayList<>(pageLog);
    }
}
