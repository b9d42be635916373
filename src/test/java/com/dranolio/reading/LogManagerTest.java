package com.dranolio.reading;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class LogManagerTest extends AppTestBase {

    /** The app with debug mode switched on before it starts. */
    public static class DebugApp extends NewsApplication {
        @Override
        public void onCreate() {
            PreferenceManager.getDefaultSharedPreferences(this).edit().putString("DEBUG_MODE", "enabled").commit();
            super.onCreate();
        }
    }

    @After
    public void forgetDebugMode() {
        ReflectionHelpers.setStaticField(DebugHelper.class, "debugEnabled", null);
    }

    /** Job 30: in debug mode (level 0) an error goes to the log file and to the server's tracker. */
    @Test
    @Config(application = DebugApp.class)
    public void debugAppLogsToFileAndServer() throws Exception {
        LogManager.error("LogTest", "disk full");
        assertTrue(logText().contains("E/LogTest: disk full"));
        waitFor("remote log", () -> server.getEvents().stream().anyMatch(e -> "log".equals(e.query.get("path"))
                && "error".equals(e.query.get("e_c")) && "LogTest".equals(e.query.get("e_a"))
                && "disk full".equals(e.query.get("e_n"))));
    }

    /** Job 30 rules: outside debug mode the app's level is silent; the logger file's full / none set the level, a missing one keeps it. */
    @Test
    public void levelFromAppAndLoggerFile() throws Exception {
        loadLevel(null);
        LogManager.error("LogTest", "app level");
        loadLevel("logLevel = full");
        LogManager.error("LogTest", "full level");
        loadLevel("logLevel=none");
        LogManager.error("LogTest", "none level");
        String text = logText();
        assertFalse(text.contains("app level"));
        assertTrue(text.contains("full level"));
        assertFalse(text.contains("none level"));
    }

    /** Writes (or with null removes) {@code <external storage>/logger} and runs the app's level loader on its config. */
    private static void loadLevel(String content) throws Exception {
        File f = new File(Environment.getExternalStorageDirectory(), "logger");
        f.getParentFile().mkdirs();
        f.delete();
        if (content != null) {
            try (FileWriter w = new FileWriter(f)) {
                w.write(content + "\n");
            }
        }
        new LogManager.LogLevelLoader().executeOnExecutor(Runnable::run, LogManager.getConfig());
        idle();
    }

    private static String logText() throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), "dranolio.log");
        return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
    }
}
