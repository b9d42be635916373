/*
 * Holds the one log level that FileLogger and RemoteLogger read before each write; the default 0
 * leaves logging on.
 */
package com.dranolio.reading.logging;

/**
 * Level 0 logs everything, 1 logs nothing. Set from the main thread and from LogLevelLoader's
 * background thread, hence volatile.
 */
public class LogConfig {

    private volatile int logLevel = 0;

    public void setLogLevel(int logLevel) {
        this.logLevel = logLevel;
    }

    public int getLogLevel() {
        return logLevel;
    }
}
