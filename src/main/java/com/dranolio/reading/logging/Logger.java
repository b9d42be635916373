package com.dranolio.reading.logging;

/**
 * Log interface
 */
public interface Logger {
    /**
     * Debug log
     */
    public void debug(String tag, String msg);

    /**
     * Error log
     */
    public void error(String tag, String msg);

    /**
     * Warning log
     */
    public void warn(String tag, String msg);

    /**
     * Info log
     */
    public void info(String tag, String msg);

    /**
     * Verbose log
     */
    public void verbose(String tag, String msg);

    /**
     * Wtf log
     */
    public void wtf(String tag, String msg);
}
