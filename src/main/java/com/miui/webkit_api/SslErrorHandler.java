/*
 * Wraps a webkit SslErrorHandler object loaded at run time and forwards proceed and cancel to it
 * by reflection. Calls go through a Prototype, created on first call, that looks both methods up
 * by name. A missing method, or any failure during the call, surfaces as a RuntimeException.
 */
package com.miui.webkit_api;

import android.os.Handler;

import java.lang.reflect.Method;

public class SslErrorHandler extends Handler {

    static final String CLASS_NAME = "com.miui.webkit.SslErrorHandler";

    private static class Prototype {
        private Class<?> mClass;
        private Method mProceedMethod;
        private Method mCancelMethod;

        /**
         * Uses the wrapped object's runtime class, or loads the class by name when the object is
         * null; only the class load can fail construction.
         */
        public Prototype(Object object) {
            try {
                if (object != null) {
                    mClass = object.getClass();
                } else {
                    mClass = WebViewApplication.getClassLoader().loadClass(CLASS_NAME);
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }

            // missing methods are tolerated here and reported when called
            try {
                mProceedMethod =  mClass.getMethod("proceed");
            } catch (Exception e) {
            }
            try {
                mCancelMethod =  mClass.getMethod("cancel");
            } catch (Exception e) {
            }
        }

        public void proceed(Object object) {
            try {
                if (mProceedMethod == null) {
                    throw new NoSuchMethodException("proceed");
                }

                // Called with no arguments on the stored object. With a null object, invoke raises
                // NullPointerException, which the catch wraps.
                mProceedMethod.invoke(object);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        public void cancel(Object object) {
            try {
                if (mCancelMethod == null) {
                    throw new NoSuchMethodException("cancel");
                }

                mCancelMethod.invoke(object);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    private Prototype mPrototype;

    private Prototype getPrototype() {
        if (mPrototype == null) {
            mPrototype = new Prototype(mObject);
        }
        return mPrototype;
    }

    private Object mObject;
    /**
     * The implicit super() runs android.os.Handler's no-argument constructor, which needs a Looper
     * on the constructing thread and throws otherwise.
     */
    SslErrorHandler(Object object) {
        mObject = object;
    }

    Object getObject() {
        return mObject;
    }

    public void proceed() {
        getPrototype().proceed(mObject);
    }

    public void cancel() {
        getPrototype().cancel(mObject);
    }
}
