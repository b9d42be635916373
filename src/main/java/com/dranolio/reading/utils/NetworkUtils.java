/*
 * Answers connectivity queries and produces a device identifier and a device-info JSON string.
 * Each member gets its Context through getContext, which prefers the one stored by init and falls
 * back to ActivityTracker's application context. When neither exists, members return null, false
 * or an empty string. getDeviceId tries three sources in order and caches only the IMEI in a
 * static field; the generated fallback id is kept in preferences, so it survives restarts.
 */
package com.dranolio.reading.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.dranolio.reading.utils.url.UrlParser;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

/**
 * Connectivity and device identity. Every member also works before init, through
 * ActivityTracker's application context.
 */
public class NetworkUtils {

    private static final String PREF_DEVICE_ID = "generated_device_id";

    private static Context context;
    /**
     * Cached IMEI; once it is non-empty, getImei returns it without any further permission check
     * or system call.
     */
    private static String imei;

    public static void init(Context ctx) {
        // Only the application context is stored, so a passed-in activity is never held by this
        // static field.
        context = ctx.getApplicationContext();
        // Reads the id once here, on the caller's (background) thread.
        getDeviceId();
    }

    private static Context getContext() {
        return context != null ? context : ActivityTracker.getAppContext();
    }

    public static boolean isNetworkAvailable() {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isNetworkConnected() {
        // Alias of isNetworkAvailable; both mean there is an active network that reports
        // connected.
        return isNetworkAvailable();
    }

    /**
     * Package-private so NetworkMonitor can read the type and name of the same active network.
     */
    static NetworkInfo getActiveNetworkInfo() {
        Context ctx = getContext();
        if (ctx == null) {
            return null;
        }
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    /**
     * The IMEI when READ_PHONE_STATE is granted and the system hands it out; otherwise ANDROID_ID,
     * or, when that is missing too, a random id generated once and kept in the default prefs.
     */
    public static String getDeviceId() {
        String id = getImei();
        if (!TextUtils.isEmpty(id)) {
            return id;
        }
        Context ctx = getContext();
        if (ctx == null) {
            // Returns empty rather than null when no context exists yet; nothing is cached, so a
            // later call can still find an id.
            return "";
        }
        id = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (!TextUtils.isEmpty(id)) {
            return id;
        }
        // The lock stops two threads that arrive together from each generating and storing a
        // different random id; the stored value is read again inside it.
        synchronized (NetworkUtils.class) {
            id = SpUtils.getString(ctx, PREF_DEVICE_ID, null);
            if (TextUtils.isEmpty(id)) {
                // Gives a 32-character hex string: the UUID's 36 characters minus its four dashes.
                id = UUID.randomUUID().toString().replace("-", "");
                SpUtils.putString(ctx, PREF_DEVICE_ID, id);
            }
        }
        return id;
    }

    /**
     * MD5 hex of the IMEI; when the IMEI cannot be read, of the fallback id of getDeviceId.
     */
    public static String getImeiMD5() {
        return UrlParser.md5(getDeviceId());
    }

    /**
     * A JSON object as text.
     */
    public static String getDeviceInfo() {
        JSONObject json = new JSONObject();
        try {
            json.put("model", Build.MODEL);
            json.put("brand", Build.BRAND);
            json.put("manufacturer", Build.MANUFACTURER);
            json.put("device", Build.DEVICE);
            json.put("osVersion", Build.VERSION.RELEASE);
            json.put("sdkInt", Build.VERSION.SDK_INT);
            json.put("appVersion", PackageUtils.getVersionName());
            // If NetworkMonitor's receiver is not yet registered, this query registers it as a
            // side effect.
            json.put("networkType", NetworkMonitor.getNetworkTypeName());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    /**
     * Lint warnings for the permission and hardware-id calls are suppressed because the permission
     * is checked by hand below.
     */
    @SuppressLint({"MissingPermission", "HardwareIds"})
    private static String getImei() {
        if (!TextUtils.isEmpty(imei)) {
            return imei;
        }
        Context ctx = getContext();
        if (ctx == null || ctx.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        try {
            TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                // getImei exists from API 26; older releases offer only getDeviceId.
                imei = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? tm.getImei() : tm.getDeviceId();
            }
        } catch (Throwable e) {
            // Since Android 10 only privileged apps may read it.
            e.printStackTrace();
        }
        // Null when the read failed or was refused; the field stays empty, so the next call tries
        // again.
        return imei;
    }
}
