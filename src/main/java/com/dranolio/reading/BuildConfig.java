package com.dranolio.reading;

/**
 * Build constants, written by hand because the build has no Android Gradle plugin to generate
 * them.
 */
public final class BuildConfig {
    public static final boolean DEBUG = true;
    public static final String APPLICATION_ID = "com.dranolio.reading";
    public static final String BUILD_TYPE = "debug";

    private BuildConfig() {
    }
}
