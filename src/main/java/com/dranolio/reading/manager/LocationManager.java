/*
 * Wraps an AMap location client in a singleton that caches the last good fix and groups callers
 * waiting for a new one. requestLocation either runs the callback at once from a fix under five
 * minutes old, or queues it in pendingCallbacks and starts the client through ensureLocating. The
 * listener then records a successful fix, stops the client and drains the queue through
 * flushCallbacks. Callbacks take no argument, so they read the result through getLastLocation.
 */
package com.dranolio.reading.manager;

import io.reactivex.functions.Action;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.dranolio.reading.utils.ActivityTracker;

import java.util.concurrent.CopyOnWriteArrayList;

public class LocationManager {
    private AMapLocationClient locationClient = null;
    /**
     * Applied on every startLocation, replacing the option that initClient set.
     */
    private AMapLocationClientOption locationOption = createClientOption();
    private AMapLocation lastLocation;
    private long lastLocationTime = 0;
    private boolean locating = false;
    private CopyOnWriteArrayList<Action> pendingCallbacks = new CopyOnWriteArrayList<>();

    private static class LocationManagerHolder {
        private static LocationManager instance = new LocationManager();
    }

    private LocationManager() {
        // Field initializers, including locationListener declared further down, run before this
        // body, so the listener registered here is not null.
        initClient();
    }

    public static LocationManager getInstance() { return LocationManagerHolder.instance; }

    private void initClient() {
        // 初始化定位
        locationClient = new AMapLocationClient(ActivityTracker.getAppContext());
        // 设置定位参数
        locationClient.setLocationOption(createClientOption());
        // 设置定位监听
        locationClient.setLocationListener(locationListener);
    }

    /**
     * 设置相关参数
     */
    private AMapLocationClientOption createClientOption() {
        // High accuracy, a 10000 ms interval, address lookup, active Wi-Fi scanning and mock
        // locations allowed.
        AMapLocationClientOption option = new AMapLocationClientOption();
        option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);//设置定位模式为高精度模式
        option.setInterval(10000L);
        option.setNeedAddress(true);
        option.setWifiActiveScan(true);
        option.setMockEnable(true);
        return option;
    }

    /**
     * 开始服务之后执行定位
     */
    private void startLocation() {
        // 设置定位参数
        locationClient.setLocationOption(locationOption);
        // 启动定位
        locationClient.startLocation();
    }

    /**
     * 停止定位, 当已经拿到位置后自动停止
     */
    private void stopLocation() {
        // 停止定位
        locationClient.stopLocation();
    }

    /**
     * 请求位置, 如果已经在五分钟之前已经拿到位置, 则立刻回调Callback, 否则进行位置请求
     * locating状态只和真正请求位置有关
     *
     * @param callback 拿到位置后的回调
     */
    public void requestLocation(Action callback) {
        requestLocation(callback, false);
    }

    /**
     * 请求位置
     *
     * @param callback 回调
     * @param refresh  刷新位置
     */
    public void requestLocation(Action callback, boolean refresh) {
        // The cache window is 1000*60*5 = 300000 ms. A fix taken 4 minutes (240000 ms) ago is
        // answered at once, while one taken 6 minutes ago is requested again; refresh=true always
        // queues.
        if (!refresh && lastLocation != null && (System.currentTimeMillis() - lastLocationTime) < 1000 * 60 * 5) {
            invokeCallback(callback);
            return;
        }
        pendingCallbacks.add(callback);
        ensureLocating();
    }

    private void ensureLocating() {
        // Requests that arrive while a fix is in flight only join the queue, so startLocation is
        // called once per round.
        if (locating) return;
        locating = true;
        startLocation();
    }

    private void invokeCallback(Action callback) {
        // A null callback is skipped, and an exception from one callback is printed so the other
        // queued callbacks still run.
        if (callback != null) {
            try {
                callback.run();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void flushCallbacks() {
        // Each callback is removed as it runs, so one added meanwhile waits for the next result.
        for (Action callback : pendingCallbacks) {
            // The CopyOnWriteArrayList iterator walks a snapshot, so removing inside the loop does
            // not throw.
            pendingCallbacks.remove(callback);
            invokeCallback(callback);
        }
    }

    private AMapLocationListener locationListener = new AMapLocationListener() {
        @Override
        public void onLocationChanged(AMapLocation aMapLocation) {
            // Cleared on every result, success or not, so the next request can start the client
            // again.
            locating = false;
            if (aMapLocation != null) {
                if (aMapLocation.getErrorCode() == AMapLocation.LOCATION_SUCCESS) {
                    lastLocation = aMapLocation;
                    lastLocationTime = System.currentTimeMillis();
                    // The client is stopped only on success. After an error the callbacks still
                    // run, so getLastLocation may return null or an older fix.
                    stopLocation();
                }
            }
            flushCallbacks();
        }
    };

    // 行政区划名称后缀
    public String[] regionSuffixes = {"省 ", "市", "区", "地区", "自治区", "壮族自治区", "回族自治区", "维吾尔自治区", "特别行政区",
            "自治州", "蒙古自治州", "藏族自治州", "回族自治州", "蒙古族藏族自治州", "苗族自治州", "布依族苗族自治州",
            "壮族苗族自治州", "侗族自治州", "苗族侗族自治州", "傣族自治州", "傣族景颇族自治州", "僳僳族自治州", "白族自治州",
            "藏族羌族自治州", "彝族自治州", "哈尼族彝族自治州", "土家族苗族自治州", "朝鲜族自治州", "黎族自治县", "黎族苗族自治县",
            "盟", "市市辖区", "市郊县"};

    public AMapLocation getLastLocation() { return lastLocation; }
}
