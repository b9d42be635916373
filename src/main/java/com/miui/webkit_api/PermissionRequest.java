/*
 * Wraps a webkit PermissionRequest object loaded at run time, letting callers read the requesting
 * origin and resources and answer with grant or deny, each forwarded by reflection. The wrapper
 * keeps the target object and lazily creates a Prototype that looks up the four methods by name.
 * It takes them from the object's class, or from the class loaded by name when the object is null.
 * A method that cannot be found fails only when called, as a RuntimeException wrapping
 * NoSuchMethodException.
 */
package com.miui.webkit_api;

import android.net.Uri;

import java.lang.reflect.Method;

public class PermissionRequest {
    static final String CLASS_NAME = "com.miui.webkit.PermissionRequest";

    /**
     * Each identifier is a shared prefix joined to a resource name; for example, the audio one is
     * the prefix followed by AUDIO_CAPTURE.
     */
    public static final String RESOURCE_AUDIO_CAPTURE = "com.miui.webkit.resource." + "AUDIO_CAPTURE";
    public static final String RESOURCE_VIDEO_CAPTURE = "com.miui.webkit.resource." + "VIDEO_CAPTURE";
    public static final String RESOURCE_PROTECTED_MEDIA_ID = "com.miui.webkit.resource." + "PROTECTED_MEDIA_ID";

    private static class Prototype {
        private Class<?> mClass;
        private Method mGetOriginMethod;
        private Method mGetResourcesMethod;
        private Method mGrantMethod;
        private Method mDenyMethod;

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
                mGetOriginMethod = mClass.getMethod("getOrigin");
            } catch (Exception e) {
            }
            try {
                mGetResourcesMethod = mClass.getMethod("getResources");
            } catch (Exception e) {
            }
            try {
                // Looked up with String[].class as its one parameter type, so the target must
                // declare grant taking a single string array for this handle to be found.
                mGrantMethod = mClass.getMethod("grant", String[].class);
            } catch (Exception e) {
            }
            try {
                mDenyMethod = mClass.getMethod("deny");
            } catch (Exception e) {
            }
        }
       
        public Uri getOrigin(Object object) {
            try {
                if (mGetOriginMethod == null) {
                    throw new NoSuchMethodException("getOrigin");
                }

                // The cast requires the target's getOrigin to return an android.net.Uri; any other
                // type throws ClassCastException, which the catch below wraps.
                return (Uri) mGetOriginMethod.invoke(object);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        public String[] getResources(Object object) {
            try {
                if (mGetResourcesMethod == null) {
                    throw new NoSuchMethodException("getResources");
                }

                return (String[]) mGetResourcesMethod.invoke(object);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        /**
         * For a two-element array without the Object cast, invoke would take the array as its
         * argument list and see two arguments for a one-parameter method. It would then throw
         * IllegalArgumentException, which would be wrapped.
         */
        public void grant(Object object, String[] resources) {
            try {
                if (mGrantMethod == null) {
                    throw new NoSuchMethodException("grant");
                }

                // pass the array as the single argument, not as varargs
                mGrantMethod.invoke(object, (Object)resources);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        public void deny(Object object) {
            try {
                if (mDenyMethod == null) {
                    throw new NoSuchMethodException("deny");
                }
                mDenyMethod.invoke(object);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    private Prototype mPrototype;

    /**
     * Created on the first forwarded call and reused for this wrapper only.
     */
    private Prototype getPrototype() {
        if (mPrototype == null) {
            mPrototype = new Prototype(mObject);
        }
        return mPrototype;
    }

    private Object mObject;
    PermissionRequest(Object object) {
        mObject = object;
    }
    
    Object getObject() {
        return mObject;
    }

    public Uri getOrigin() {
        return getPrototype().getOrigin(mObject);
    }

    public String[] getResources() {
        return getPrototype().getResources(mObject);
    }

    public void grant(String[] resources) {
        getPrototype().grant(mObject, resources);
    }

    public void deny() {
        getPrototype().deny(mObject);
    }
}
