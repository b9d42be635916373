/*
 * Holds the ShareParams passed to init as a static field and records that init has run.
 */
package com.dranolio.reading.social;

public class ShareConfig {

    private static boolean initialized;

    public static ShareParams config;

    public static void init(ShareParams params) {
        initialized = true;
        config = params;
    }
}
