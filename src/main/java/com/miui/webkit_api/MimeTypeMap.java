/*
 * Wraps an object of the webkit MimeTypeMap class loaded at run time and forwards each query to it
 * through reflection. The public wrapper holds the target object and, on first use, builds a
 * Prototype that looks up the target's methods by name. Each forwarding method then invokes the
 * cached Method on the stored object. The static lookups, file extension from URL and the
 * singleton, cache their Method in static fields shared by all instances. Every failure, including
 * a missing method, surfaces as an unchecked RuntimeException.
 */
package com.miui.webkit_api;

import java.lang.reflect.Method;

public class MimeTypeMap {
    static final String CLASS_NAME = "com.miui.webkit.MimeTypeMap";

    /**
     * Holds the reflected Method handles for one target class. A method that could not be found
     * stays null, so construction still succeeds and only that method's forwarder fails, throwing
     * NoSuchMethodException wrapped in a RuntimeException.
     */
    private static class Prototype {
        private Class<?> mClass;
        private Method mHasMimeTypeMethod;
        private Method mGetMimeTypeFromExtensionMethod;
        private Method mHasExtensionMethod;
        private Method mGetExtensionFromMimeTypeMethod;

        /**
         * Shared across every Prototype and looked up only while null, so after the first
         * successful lookup later static calls skip the reflective search.
         */
        private static Method sGetFileExtensionFromUrlMethod;
        private static Method sGetSingletonMethod;

        /**
         * Takes the class from the wrapped object when there is one, so lookups match its runtime
         * type. With a null object it loads the class by name through WebViewApplication's class
         * loader, and a load failure aborts construction with a RuntimeException.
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
                mHasMimeTypeMethod =  mClass.getMethod("hasMimeType", String.class);
            } catch (Exception e) {
            }
            try {
                mGetMimeTypeFromExtensionMethod = mClass.getMethod("getMimeTypeFromExtension", String.class);
            } catch (Exception e) {
            }
            try {
                mHasExtensionMethod =  mClass.getMethod("hasExtension", String.class);
            } catch (Exception e) {
            }
            try {
                mGetExtensionFromMimeTypeMethod = mClass.getMethod("getExtensionFromMimeType", String.class);
            } catch (Exception e) {
            }
        }

        public static String getFileExtensionFromUrl(String url) {
            try {
                if (sGetFileExtensionFromUrlMethod == null) {
                    sGetFileExtensionFromUrlMethod =  WebViewApplication.getObjectClass(CLASS_NAME).getMethod("getFileExtensionFromUrl", String.class);
                }
                if (sGetFileExtensionFromUrlMethod == null) {
                    throw new NoSuchMethodException("getFileExtensionFromUrl");
                }

                // Invoked with a null receiver, so the target method is called as a static method
                // of the loaded class.
                return (String) sGetFileExtensionFromUrlMethod.invoke(null, url);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        public boolean hasMimeType(Object object, String mimeType) {
            try {
                if (mHasMimeTypeMethod == null) {
                    throw new NoSuchMethodException("hasMimeType");
                }

                // The Boolean cast unboxes the result, so a null return raises
                // NullPointerException here. The catch below wraps that like any other failure,
                // including an InvocationTargetException thrown by the target.
                return (Boolean)mHasMimeTypeMethod.invoke(object, mimeType);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        public String getMimeTypeFromExtension(Object object, String extension) {
            try {
                if (mGetMimeTypeFromExtensionMethod == null) {
                    throw new NoSuchMethodException("getMimeTypeFromExtension");
                }

                return (String)mGetMimeTypeFromExtensionMethod.invoke(object, extension);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        public boolean hasExtension(Object object, String extension) {
            try {
                if (mHasExtensionMethod == null) {
                    throw new NoSuchMethodException("hasExtension");
                }

                return (Boolean) mHasExtensionMethod.invoke(object, extension);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        public String getExtensionFromMimeType(Object object, String mimeType) {
            try {
                if (mGetExtensionFromMimeTypeMethod == null) {
                    throw new NoSuchMethodException("getExtensionFromMimeType");
                }

                return (String) mGetExtensionFromMimeTypeMethod.invoke(object, mimeType);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        public static Object getSingleton() {
            try {
                if (sGetSingletonMethod == null) {
                    sGetSingletonMethod =  WebViewApplication.getObjectClass(CLASS_NAME).getMethod("getSingleton");
                }
                if (sGetSingletonMethod == null) {
                    throw new NoSuchMethodException("getSingleton");
                }

                return sGetSingletonMethod.invoke(null);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    private Prototype mPrototype;

    /**
     * Built lazily on the first forwarded call and kept per wrapper, so each instance does its
     * method lookups once.
     */
    private Prototype getPrototype() {
        if (mPrototype == null) {
            mPrototype = new Prototype(mObject);
        }
        return mPrototype;
    }

    /**
     * May be null, in which case the Prototype loads the class by name and instance calls fail,
     * since invoke with a null receiver throws NullPointerException, which is then wrapped.
     */
    private Object mObject;
    MimeTypeMap(Object object) {
        mObject = object;
    }

    Object getObject() {
        return mObject;
    }

    public static String getFileExtensionFromUrl(String url) {
        return Prototype.getFileExtensionFromUrl(url);
    }

    public boolean hasMimeType(String mimeType) {
        return getPrototype().hasMimeType(mObject, mimeType);
    }

    public String getMimeTypeFromExtension(String extension) {
        return getPrototype().getMimeTypeFromExtension(mObject, extension);
    }

    public boolean hasExtension(String extension) {
        return getPrototype().hasExtension(mObject, extension);
    }

    public String getExtensionFromMimeType(String mimeType) {
        return getPrototype().getExtensionFromMimeType(mObject, mimeType);
    }

    /**
     * Cached wrapper around the target's own singleton. The target's getSingleton is invoked only
     * while this is null, and every later call returns the same wrapper.
     */
    private static MimeTypeMap sMimeTypeMap;
    public static MimeTypeMap getSingleton() {
        if (sMimeTypeMap == null) {
            sMimeTypeMap = new MimeTypeMap(Prototype.getSingleton());
        }

        return sMimeTypeMap;
    }
}
