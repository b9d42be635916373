/*
 * Writes timestamped log lines to one file, but only while LogManager's config holds level 0. The
 * first print call only picks the file in the app's files dir. If ActivityTracker has no app
 * context yet, that name is dropped and the next print call is taken as the name instead. After
 * that, print and every level method append through the synchronized write(String), which opens
 * the file in append mode for each line. Level messages sent before a file is named are dropped.
 */
package com.dranolio.reading.logging;

import android.content.Context;
import android.util.Log;

import com.dranolio.reading.utils.ActivityTracker;
import com.dranolio.reading.utils.IoUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Appends lines to "<name>.log" in the app's files dir. The first print call names the file
 * (LogManager.init passes its argument); later calls write their text as a line. Nothing is written
 * unless LogManager's config has level 0. The file starts over once it passes 1 MB.
 */
public class FileLogger implements LogTarget {

    /**
     * Checked before each append, so the file can pass 1 MB by one line before the next write
     * deletes it.
     */
    private static final long MAX_SIZE = 1024 * 1024;

    /**
     * SimpleDateFormat is not thread-safe, so every format call locks on this instance.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
    private File logFile;

    @Override
    public void print(String str) {
        // Until a file is named, the string is a file name and not a line; with no app context,
        // nothing is kept.
        if (logFile == null) {
            Context context = ActivityTracker.getAppContext();
            if (context != null) {
                logFile = new File(context.getFilesDir(), str + ".log");
            }
            return;
        }
        write(str);
    }

    @Override
    public void debug(String tag, String msg) {
        write("D", tag, msg, null);
    }

    @Override
    public void log(String tag, Throwable t) {
        write("E", tag, null, t);
    }

    @Override
    public void log(String tag, String msg, Throwable t) {
        write("D", tag, msg, t);
    }

    @Override
    public void error(String tag, String msg) {
        write("E", tag, msg, null);
    }

    @Override
    public void warn(String tag, String msg) {
        write("W", tag, msg, null);
    }

    @Override
    public void info(String tag, String msg) {
        write("I", tag, msg, null);
    }

    /**
     * Builds the timestamp, a space, the level letter, a slash, the tag (empty if null), a colon
     * and a space, then the message; a Throwable adds a newline and its stack trace, so one entry
     * can span several lines.
     */
    private void write(String level, String tag, String msg, Throwable t) {
        if (!isEnabled()) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        synchronized (dateFormat) {
            sb.append(dateFormat.format(new Date()));
        }
        sb.append(' ').append(level).append('/').append(tag == null ? "" : tag).append(": ");
        if (msg != null) {
            sb.append(msg);
        }
        if (t != null) {
            sb.append('\n').append(Log.getStackTraceString(t));
        }
        write(sb.toString());
    }

    /**
     * Synchronized on the logger so the size check, the delete and the append of concurrent calls
     * do not interleave; a new FileWriter for each line keeps no handle open between calls.
     */
    private synchronized void write(String line) {
        if (logFile == null || !isEnabled()) {
            return;
        }
        // After the delete, FileWriter in append mode creates a new empty file.
        if (logFile.length() > MAX_SIZE) {
            logFile.delete();
        }
        FileWriter writer = null;
        try {
            writer = new FileWriter(logFile, true);
            writer.write(line);
            writer.write('\n');
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            IoUtils.closeAll(writer);
        }
    }

    /**
     * Read on every write, so a level change applies at once; a null config turns output off.
     */
    private static boolean isEnabled() {
        LogConfig config = LogManager.getConfig();
        return config != null && config.getLogLevel() == 0;
    }
}
