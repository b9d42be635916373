/*
 * Forwards each logging call to every LogTarget it holds, in the order they were added, so callers
 * can reach several destinations through one LogTarget. Targets come from the constructor or
 * addLogger and are never removed.
 */
package com.dranolio.reading.logging;

import java.util.ArrayList;
import java.util.List;

public class CompositeLogger implements LogTarget {

    /**
     * Duplicates are kept, so a target added twice receives every message twice.
     */
    private List<LogTarget> loggers = new ArrayList<>();

    public CompositeLogger(LogTarget... loggers) {
        for (LogTarget logger : loggers) {
            addLogger(logger);
        }
    }

    public void addLogger(LogTarget logger) {
        loggers.add(logger);
    }

    @Override
    public void print(String str) {
        // Every method below loops the same way; an exception from one target propagates and the
        // targets after it do not get the message.
        for (LogTarget logger : loggers) {
            logger.print(str);
        }
    }

    @Override
    public void debug(String tag, String msg) {
        for (LogTarget logger : loggers) {
            logger.debug(tag, msg);
        }
    }

    @Override
    public void log(String tag, Throwable t) {
        for (LogTarget logger : loggers) {
            logger.log(tag, t);
        }
    }

    @Override
    public void log(String tag, String msg, Throwable t) {
        for (LogTarget logger : loggers) {
            logger.log(tag, msg, t);
        }
    }

    @Override
    public void error(String tag, String msg) {
        for (LogTarget logger : loggers) {
            logger.error(tag, msg);
        }
    }

    @Override
    public void warn(String tag, String msg) {
        for (LogTarget logger : loggers) {
            logger.warn(tag, msg);
        }
    }

    @Override
    public void info(String tag, String msg) {
        for (LogTarget logger : loggers) {
            logger.info(tag, msg);
        }
    }
}
