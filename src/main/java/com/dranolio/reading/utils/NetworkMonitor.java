/*
 * Keeps a cached connected flag and passes connectivity changes on to registered listeners. Every
 * public entry point first calls ensureRegistered, which lazily installs one CONNECTIVITY_ACTION
 * receiver on the application context. The queries read the live state from NetworkUtils, not the
 * cached flag. The receiver updates the flag before it notifies, so listeners get the previous
 * value while isNetworkAvailable already returns the new one.
 */
package com.dranolio.reading.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Connectivity state and change listeners. Nothing initialises this class: the connectivity
 * receiver is registered on the application context the first time it is used.
 */
public class NetworkMonitor {

    public interface NetworkChangeListener {
        /**
         * Called on the main thread after every connectivity change; the argument is the
         * connected state before the change.
         */
        void onNetworkChanged(boolean connectedOld);
    }

    /**
     * Copy-on-write, so the receiver can iterate while listeners add or remove themselves, even
     * from inside a callback.
     */
    private static final List<NetworkChangeListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Null until registration succeeds; it is also the registered-once marker that is checked
     * under the class lock.
     */
    private static BroadcastReceiver receiver;
    /**
     * Last known state, which the receiver reads to report the old value; it is written both under
     * the lock and in onReceive, hence volatile.
     */
    private static volatile boolean connected;

    public static void addListener(NetworkChangeListener listener) {
        ensureRegistered();
        listeners.add(listener);
    }

    public static void removeListener(NetworkChangeListener listener) {
        listeners.remove(listener);
    }

    public static boolean isNetworkAvailable() {
        ensureRegistered();
        return NetworkUtils.isNetworkAvailable();
    }

    public static boolean isWifi() {
        ensureRegistered();
        NetworkInfo info = NetworkUtils.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * The type name of the connected network, e.g. "WIFI" or "MOBILE"; "NONE" without one and
     * "UNKNOWN" when the system gives no name.
     */
    public static String getNetworkTypeName() {
        ensureRegistered();
        NetworkInfo info = NetworkUtils.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return "NONE";
        }
        String name = info.getTypeName();
        return name == null ? "UNKNOWN" : name;
    }

    private static synchronized void ensureRegistered() {
        if (receiver != null) {
            return;
        }
        Context context = ActivityTracker.getAppContext();
        // With no application context nothing is registered and receiver stays null, so the next
        // call tries again.
        if (context == null) {
            return;
        }
        // The flag is seeded before registering, so the first real change reports the correct old
        // state.
        connected = NetworkUtils.isNetworkAvailable();
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                boolean connectedOld = connected;
                connected = NetworkUtils.isNetworkAvailable();
                // The sticky broadcast delivered on registration is not a change.
                if (isInitialStickyBroadcast()) {
                    return;
                }
                for (NetworkChangeListener listener : listeners) {
                    listener.onNetworkChanged(connectedOld);
                }
            }
        };
        context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }
}
