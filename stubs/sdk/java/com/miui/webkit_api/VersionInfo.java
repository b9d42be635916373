/*
 * Stand-in for com.miui.webkit_api.VersionInfo of the MIUI web renderer's API, which no registry
 * serves. Written from its caller (webview/BaseWebView).
 */
package com.miui.webkit_api;

/**
 * The version of the MIUI web core on this device. No core is present here, so the version is 0
 * unless the system property {@code miui.webkit.core.version} names one (e.g. 65538 for core 1.2),
 * which lets the MIUI web view path be run too.
 */
public class VersionInfo {

    public static final String CORE_VERSION_PROPERTY = "miui.webkit.core.version";

    private VersionInfo() {
    }

    /**
     * The int value of the property, or 0 when it is unset or not a number.
     */
    public static int getCoreIntVersion() {
        String version = System.getProperty(CORE_VERSION_PROPERTY);
        if (version == null) {
            return 0;
        }
        try {
            return Integer.parseInt(version.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
