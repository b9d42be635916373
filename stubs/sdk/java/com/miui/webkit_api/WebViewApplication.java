/*
 * Stand-in for com.miui.webkit_api.WebViewApplication of the MIUI web renderer's API, which no
 * registry serves. Written from its callers (MimeTypeMap, PermissionRequest, SslErrorHandler in
 * this package), which call it inside try/catch(Exception).
 */
package com.miui.webkit_api;

/**
 * Gives the class loader that would hold the MIUI core's {@code com.miui.webkit.*} classes. No core
 * is present here, so that is the app's own class loader, which lacks them: loading one throws
 * ClassNotFoundException, the failure the callers catch.
 */
public class WebViewApplication {

    private WebViewApplication() {
    }

    public static ClassLoader getClassLoader() {
        return WebViewApplication.class.getClassLoader();
    }

    public static Class<?> getObjectClass(String className) throws ClassNotFoundException {
        return getClassLoader().loadClass(className);
    }
}
