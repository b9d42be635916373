/*
 * Shows toasts from any thread by posting to the main looper and reusing one Toast held by a
 * lazily created singleton, so a new message replaces the text of the current toast instead of
 * queuing another.
 */
package com.dranolio.reading.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class ToastUtils {

    private Toast toast = null;
    private Handler handler = new Handler(Looper.getMainLooper());

    protected ToastUtils() {
    }

    public static void show(int msgResId) {
        show(msgResId, Toast.LENGTH_SHORT);
    }

    /**
     * Resolves the string through the app context; nothing is shown when no context is available.
     */
    public static void show(int msgResId, int duration) {
        Context context = ActivityTracker.getAppContext();
        if (null == context)
            return;
        ToastUtils.show(context.getString(msgResId), duration);
    }

    public static void show(String msg) {
        show(msg, Toast.LENGTH_SHORT);
    }

    public static void show(String msg, int duration) {
        SingletonHolder.INSTANCE.showToast(msg, duration);
    }

    private static class SingletonHolder {
        /**
         * The holder class defers creation to the first show call, and class initialization makes
         * that creation thread-safe.
         */
        public static final ToastUtils INSTANCE = new ToastUtils();
    }

    private void showToast(String msg, final int duration) {
        if (null == msg)
            return;
        handler.post(new Runnable() {

            @Override
            public void run() {
                Context context = ActivityTracker.getAppContext();
                if (null == context)
                    return;
                // Created once with the app context on the main thread; later calls only change
                // text and duration and show it again.
                if (toast == null) {
                    toast = Toast.makeText(context, msg, duration);
                    toast.show();
                } else {
                    toast.setText(msg);
                    toast.setDuration(duration);
                    toast.show();
                }
            }
        });
    }
}
