/*
 * Static front for app logging: init builds a CompositeLogger of a FileLogger and a RemoteLogger
 * plus a LogConfig, and each static method forwards to that composite. init must run before any
 * logging method, since logger stays null until then. The level starts at the value given to init
 * and may later be overwritten from a file on external storage read by LogLevelLoader on a
 * background thread.
 */
package com.dranolio.reading.logging;

import android.os.AsyncTask;
import android.os.Environment;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * Controller to print logs.
 */
public final class LogManager {
    private static LogTarget logger;
    private static LogConfig logConfig;

    private LogManager() {
    }

    /**
     * A second call replaces both logger and config. The config is returned before the loader
     * finishes, so its level can change after this method returns.
     */
    public static LogConfig init(String logFileName, int logLevel) {
        logger = new CompositeLogger(new FileLogger(), new RemoteLogger());
        logger.print(logFileName);

        logConfig = new LogConfig();
        logConfig.setLogLevel(logLevel);
        new LogLevelLoader().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, logConfig);
        return logConfig;
    }

    public static LogConfig getConfig() {
        return logConfig;
    }

    public static void debug(String tag, String msg) {
        logger.debug(tag, msg);
    }

    public static void log(String tag, String msg, Throwable t) {
        logger.log(tag, msg, t);
    }

    public static void logException(String className, Throwable t) {
        logger.log(className, t);
    }

    public static void logException(Throwable t) {
        // Uses an empty string as the tag.
        logException("", t);
    }

    /**
     * Resolves to log(String, String) with a null tag, which reaches the targets' three-argument
     * log with a null Throwable.
     */
    public static void log(String msg) {
        log(null, msg);
    }

    public static void log(String tag, String msg) {
        logger.log(tag, msg, null);
    }

    public static void error(String tag, String msg) {
        logger.error(tag, msg);
    }

    public static void warn(String tag, String msg) {
        logger.warn(tag, msg);
    }

    public static void info(String tag, String msg) {
        logger.info(tag, msg);
    }

    public static class LogLevelLoader extends AsyncTask<LogConfig, Void, Void> {

        @Override
        protected Void doInBackground(LogConfig... param) {
            LogConfig config = param[0];

            // Looks for a plain file named logger at the external storage root; if it is absent or
            // a directory, the level given to init is kept.
            String path = Environment.getExternalStorageDirectory() + File.separator + "logger";
            File f = new File(path);
            if (!f.exists() || !f.isFile()) {
                return null;
            }
            FileReader fr = null;
            BufferedReader br = null;
            try {
                fr = new FileReader(f);
                br = new BufferedReader(fr);

                String line = br.readLine();
                String prefix = "logLevel=";
                // Reading stops at end of file or at the first empty line, so lines after a blank
                // one are ignored. All spaces are removed first, so "log Level = full" matches.
                // Later matching lines override earlier ones: full sets 0, none sets 1, and any
                // other value leaves the level unchanged.
                while (!TextUtils.isEmpty(line)) {
                    line = line.replaceAll(" ", "");
                    if (line.startsWith(prefix)) {
                        String level = line.substring(prefix.length());
                        if (level.equalsIgnoreCase("full")) {
                            config.setLogLevel(0);
                        } else if (level.equalsIgnoreCase("none")) {
                            config.setLogLevel(1);
                        }
                    }
                    line = br.readLine();
                }
            } catch (Exception e) {
                // On any read error, levels already applied from earlier lines stay in place.
                e.printStackTrace();
            } finally {
                if (fr != null) {
                    try {
                        fr.close();
                    } catch (IOException e) {
                    }
                }
                if (br != null) {
                    try {
                        br.close();
                    } catch (IOException e) {
                    }
                }
            }
            return null;
        }
    }
}
