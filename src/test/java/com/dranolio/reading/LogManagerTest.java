/*
 * Checks how LogManager picks its level from debug mode and from a logger file on external
 * storage. Custom application classes set up the preference, the static flag or the file before
 * NewsApplication.onCreate runs. Output is judged by reading dranolio.log in the app's files
 * directory, and in debug mode also by the stub server's recorded tracker events. As the waits
 * show, level 0 logs an error and level 1 does not.
 */
package com.dranolio.reading;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.dranolio.reading.logging.LogManager;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class LogManagerTest extends AppTestBase {

    /** The app with debug mode switched on before it starts. */
    public static class DebugApp extends NewsApplication {
        @Override
        public void onCreate() {
            // The preference is committed before super.onCreate, so startup already sees debug
            // mode enabled.
            PreferenceManager.getDefaultSharedPreferences(this).edit().putString("DEBUG_MODE", "enabled").commit();
            super.onCreate();
        }
    }

    @After
    public void forgetDebugMode() {
        // debugEnabled is static and outlives the test's application; resetting it to null keeps
        // one test's debug mode out of the next.
        ReflectionHelpers.setStaticField(DebugHelper.class, "debugEnabled", null);
    }

    /** In debug mode (level 0) an error goes to the log file and to the server's tracker. */
    @Test
    @Config(application = DebugApp.class)
    public void debugAppLogsToFileAndServer() throws Exception {
        LogManager.error("LogTest", "disk full");
        assertTrue(logText().contains("E/LogTest: disk full"));
        // The error reaches the server as a tracker event with path log, category error, the tag
        // as action and the message as name.
        waitFor("remote log", () -> server.getEvents().stream().anyMatch(e -> "log".equals(e.query.get("path"))
                && "error".equals(e.query.get("e_c")) && "LogTest".equals(e.query.get("e_a"))
                && "disk full".equals(e.query.get("e_n"))));
    }

    /**
     * The app started with {@code <external storage>/logger} in place. The first preferences read
     * after the level loader has started waits 300 ms, time enough for the loader to read the file,
     * as on a slow device.
     */
    public static class LoggerFileApp extends NewsApplication {
        /**
         * Set on the first delayed read, so later preference reads are not delayed.
         */
        private boolean slowed;

        protected String loggerFile() {
            return "logLevel = full";
        }

        @Override
        public void onCreate() {
            // The file is written before super.onCreate so that the loader started during startup
            // finds it. logConfig is cleared so LogManager builds a new config rather than keeping
            // an earlier test's.
            File f = new File(Environment.getExternalStorageDirectory(), "logger");
            f.getParentFile().mkdirs();
            try (FileWriter w = new FileWriter(f)) {
                w.write(loggerFile() + "\n");
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            ReflectionHelpers.setStaticField(LogManager.class, "logConfig", null);
            super.onCreate();
        }

        @Override
        public SharedPreferences getSharedPreferences(String name, int mode) {
            // A non-null config is taken as the loader having started. From then on, only the
            // first preferences read pays the 300 ms delay.
            if (LogManager.getConfig() != null && !slowed) {
                slowed = true;
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
            return super.getSharedPreferences(name, mode);
        }
    }

    /** Debug mode on, and a logger file that says none. */
    public static class NoneLoggerFileDebugApp extends LoggerFileApp {
        @Override
        protected String loggerFile() {
            // Written without spaces around the equals sign, unlike the full-level file.
            return "logLevel=none";
        }

        @Override
        public void onCreate() {
            // Debug mode is set through the static field directly, not through preferences.
            ReflectionHelpers.setStaticField(DebugHelper.class, "debugEnabled", true);
            super.onCreate();
        }
    }

    /** Outside debug mode, with no logger file, the app's level logs nothing. */
    @Test
    public void appLevelSilentOutsideDebugMode() throws Exception {
        LogManager.error("LogTest", "app level");
        // With no logger file and no debug mode, the message must not reach the file.
        assertFalse(logText().contains("app level"));
    }

    /** The logger file's level, read at start, lands over the app's: full logs outside debug mode. */
    @Test
    @Config(application = LoggerFileApp.class)
    public void fullInLoggerFileAtStartLogs() throws Exception {
        // The file's level arrives after startup, so the test polls until getLogLevel reports 0
        // before logging.
        waitFor("the file's level", () -> LogManager.getConfig().getLogLevel() == 0);
        LogManager.error("LogTest", "full level");
        assertTrue(logText().contains("full level"));
    }

    /** Level none in the logger file silences a debug app. */
    @Test
    @Config(application = NoneLoggerFileDebugApp.class)
    public void noneInLoggerFileAtStartSilences() throws Exception {
        // Level 1 from the file wins over the debug app's level.
        waitFor("the file's level", () -> LogManager.getConfig().getLogLevel() == 1);
        LogManager.error("LogTest", "none level");
        assertFalse(logText().contains("none level"));
    }

    private static String logText() throws Exception {
        // A missing file counts as empty text, so a level that never wrote reads as not containing
        // the message.
        File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), "dranolio.log");
        return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
    }
}
