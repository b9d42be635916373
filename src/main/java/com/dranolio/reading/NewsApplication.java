/*
 * Sets up the app on start: multidex and activity tracking, then, only in the main process,
 * logging and the statistics SDK on the calling thread, the other SDKs on an RxJava io thread, and
 * lifecycle listeners. The listeners feed page timings and session start times to the trackers,
 * and log app open and exit events when the tracker's stack state changes.
 */
package com.dranolio.reading;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;

import com.dranolio.reading.account.AccountManager;
import com.dranolio.reading.activity.MainActivity;
import com.dranolio.reading.analytics.EventTracker;
import com.dranolio.reading.logging.LogManager;
import com.dranolio.reading.prefs.NewsSettingsPrefs;
import com.dranolio.reading.push.PushManager;
import com.dranolio.reading.social.ShareConfig;
import com.dranolio.reading.social.ShareParams;
import com.dranolio.reading.utils.ActivityTracker;
import com.dranolio.reading.utils.NetworkUtils;
import com.dranolio.reading.utils.WebViewCacheHelper;
import com.liulishuo.filedownloader.FileDownloader;

import io.reactivex.schedulers.Schedulers;

import java.util.Objects;

public class NewsApplication extends Application {
    /**
     * Holds the last stack state reported to the stack listener; it starts at 0, so the first
     * report of 1 counts as an app open.
     */
    private int lastAppState = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        MultiDex.install(this);
        ActivityTracker.init(this);
        initSdks();
    }

    private void initSdks() {
        // Other processes of the app skip all SDK setup, and a process name that cannot be found
        // counts as main.
        if (!isMainProcess()) {
            return;
        }

        // Log level 0 in debug mode, 1 otherwise; set before init starts reading the logger
        // file, so the file's level lands after it.
        LogManager.init("dranolio", !DebugHelper.isDebugMode() ? 1 : 0);

        initMiStat();

        // Push, downloader, share, network, account and WebView cache setup run off the main
        // thread, so onCreate may return before they finish.
        Schedulers.io().scheduleDirect(() -> {
            if (NewsSettingsPrefs.isPushEnabled()) {
                PushManager.register();
            }
            FileDownloader.setupOnApplicationOnCreate(this).commit();
            ShareConfig.init(ShareParams.create()
                    .setAccessToken("YOUR_QQ_APP_ID")
                    .setAppKey("YOUR_WECHAT_APP_ID")
                    .setAppSecret("YOUR_WECHAT_APP_SECRET"));
            NetworkUtils.init(this);
            AccountManager.getInstance().reloadUserInfo();

            WebViewCacheHelper.prepareWebViewCache(this);
        });

        registerActivityCallbacks();
    }

    private void initMiStat() {
        com.xiaomi.mistatistic.sdk.MiStatInterface.initialize(getApplicationContext(), "YOUR_XIAOMI_APP_ID", "YOUR_XIAOMI_APP_KEY", "default");
        com.xiaomi.mistatistic.sdk.MiStatInterface.setUploadPolicy(0, 0L);
        if (DebugHelper.isDebugMode()) {
            com.xiaomi.mistatistic.sdk.MiStatInterface.enableLog();
        }
        // The exception catcher stays off only for a debug build whose build number is "dev";
        // outside debug mode the first test already passes, so getBuildNumber is never called.
        if (!DebugHelper.isDebugMode() || !Objects.equals("dev", DebugHelper.getBuildNumber())) {
            com.xiaomi.mistatistic.sdk.MiStatInterface.enableExceptionCatcher(true);
        }
    }

    /**
     * Any error while finding the process name is logged and treated as the main process, so setup
     * still runs.
     */
    protected boolean isMainProcess() {
        try {
            String processName = getCurrentProcessName();
            if (processName == null) {
                return true;
            }
            return processName.equals(getPackageName());
        } catch (Throwable e) {
            e.printStackTrace();
            LogManager.logException(e);
            return true;
        }
    }

    private String getCurrentProcessName() {
        try {
            int pid = android.os.Process.myPid();
            ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            // Matches this pid against the running app processes, and returns null when none
            // matches or the lookup throws.
            for (ActivityManager.RunningAppProcessInfo rai : am.getRunningAppProcesses()) {
                if (rai.pid == pid) {
                    return rai.processName;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    private void registerActivityCallbacks() {
        ActivityTracker.addLifecycleListener((activity, state) -> {
            // MainActivity is left out of page timing, while states 3 and 4 start and end a page
            // record for every other activity.
            if (activity instanceof MainActivity) {
                return;
            }

            if (state == 3) {
                com.xiaomi.mistatistic.sdk.MiStatInterface.recordPageStart(activity, "");
            } else if (state == 4) {
                com.xiaomi.mistatistic.sdk.MiStatInterface.recordPageEnd();
            }
        });
        ActivityTracker.addLifecycleListener((activity, state) -> {
            if (state == 4 || state == 3) {
                EventTracker.setSessionStartTime(System.currentTimeMillis());
            }
        });

        ActivityTracker.addStackListener(state -> {
            // A repeated report of the same state logs nothing, and an open is skipped when the
            // previous state was 2: 1, 2, 1 logs one open, while 1, 3, 1 logs open, exit, open.
            if (state != lastAppState) {
                if (state == 1) {
                    if (lastAppState != 2) {
                        EventTracker.trackEvent("app打开", "app打开", "打开", "app打开", null, null);
                    }
                } else if (state == 3) {
                    EventTracker.trackEvent("app退出", "app退出", "退出", "app退出", null, null);
                }
            }
            lastAppState = state;
        });
    }
}
