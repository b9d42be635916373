/*
 * Implemented by FileLogger, which writes every level to a file, and by RemoteLogger, which sends
 * only errors and exceptions; both drop output unless the log level is 0.
 */
package com.dranolio.reading.logging;

/**
 * A destination for log output. A null tag or Throwable is allowed everywhere.
 */
public interface LogTarget {

    /**
     * Writes the text as it is.
     */
    void print(String str);

    void debug(String tag, String msg);

    void log(String tag, Throwable t);

    void log(String tag, String msg, Throwable t);

    void error(String tag, String msg);

    void warn(String tag, String msg);

    void info(String tag, String msg);
}
