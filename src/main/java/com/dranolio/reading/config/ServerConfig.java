/*
 * Provides one shared configuration: the default host is the first of four host entries, read from
 * the dranolio.server.host system property when set, and useHttp mirrors isDebugMode, which
 * returns false.
 */
package com.dranolio.reading.config;

public class ServerConfig {

    private String hosts[] = {
        System.getProperty("dranolio.server.host", "203.0.113.10"),
        "203.0.113.11",
        "203.0.113.12",
        "203.0.113.13"
    };

    private ServerConfig() {

    }

    public static ServerConfig getInstance() {
        return Holder.instance;
    }

    public String getDefaultHost() {
        return hosts[0];
    }

    public boolean isDebugMode() {
        return false;
    }

    public static boolean useHttp() {
        return getInstance().isDebugMode();
    }

    /**
     * Holder idiom: the JVM creates the single instance once, on the first getInstance call.
     */
    private static class Holder {
        private static ServerConfig instance = new ServerConfig();
    }
}
