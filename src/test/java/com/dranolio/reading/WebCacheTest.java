/*
 * Tests WebViewCacheHelper.prepareWebViewCache, which fills the app's miui_webview data dir with
 * Local Storage and Application Cache contents from feedCache.zip, and ZipUtils.unzip's path
 * check. local and appCache name one extracted file in each storage folder. A fresh extraction
 * leaves "feed cache\n" in local, so any other content shows that none happened. setUp waits for
 * the app's own start-up extraction so it cannot overwrite files a test writes.
 */
package com.dranolio.reading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dranolio.reading.prefs.CommonPrefs;
import com.dranolio.reading.utils.FileUtils;
import com.dranolio.reading.utils.WebViewCacheHelper;
import com.dranolio.reading.utils.ZipUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class WebCacheTest extends AppTestBase {
    private Context app;
    private File dir;
    private File local;
    private File appCache;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        dir = app.getDir("miui_webview", Context.MODE_PRIVATE);
        local = new File(dir, "Local Storage/feed_cache.txt");
        appCache = new File(dir, "Application Cache/feed_cache.txt");
        // The app's own extraction at start runs in the background; let it finish first.
        waitFor("start extraction", () -> !CommonPrefs.isNeedCopyCache());
    }

    /** With the web storage dirs missing, feedCache.zip is extracted into the data dir. */
    @Test
    public void extractsWhenMissing() {
        // Deleting the whole data dir leaves both storage folders missing.
        FileUtils.deleteFile(dir);
        WebViewCacheHelper.prepareWebViewCache(app);
        assertEquals("feed cache\n", FileUtils.readFile(local));
        assertTrue(appCache.exists());
        // Nothing named cache.zip is left beside the data dir, and the copy flag ends cleared.
        assertFalse(new File(dir.getParent(), "cache.zip").exists());
        assertFalse(CommonPrefs.isNeedCopyCache());
    }

    /** WebViewCacheHelper rules: filled dirs stay unless a copy is due; an empty dir or a plain file in its place extracts. */
    @Test
    public void extractsOnlyWhenDue() {
        // Both folders are present and filled and no copy is due, so the written content survives.
        FileUtils.writeFile(local, "kept");
        WebViewCacheHelper.prepareWebViewCache(app);
        assertEquals("kept", FileUtils.readFile(local));

        // The flag alone forces extraction over filled folders.
        CommonPrefs.setNeedCopyCache(true);
        WebViewCacheHelper.prepareWebViewCache(app);
        assertEquals("feed cache\n", FileUtils.readFile(local));

        // Only the file inside Application Cache is removed; its folder stays, empty, and that is
        // enough to extract again.
        FileUtils.writeFile(local, "kept");
        FileUtils.deleteFile(appCache);
        WebViewCacheHelper.prepareWebViewCache(app);
        assertEquals("feed cache\n", FileUtils.readFile(local));

        // A plain file where the Application Cache folder belongs is replaced by an extracted
        // folder.
        FileUtils.writeFile(local, "kept");
        FileUtils.deleteFile(appCache.getParentFile());
        FileUtils.writeFile(appCache.getParentFile(), "not a dir");
        WebViewCacheHelper.prepareWebViewCache(app);
        assertTrue(appCache.exists());
        assertEquals("feed cache\n", FileUtils.readFile(local));
    }

    /** ZipUtils refuses an archive with an entry that leaves the target; nothing is written outside. */
    @Test
    public void zipRefusesEntriesOutsideTarget() throws Exception {
        File base = new File(app.getCacheDir(), "zip");
        File zip = new File(base, "a.zip");
        zip.getParentFile().mkdirs();
        // in.txt comes before ../out.txt. unzip returns false, yet in.txt already exists: entries
        // before the bad one are written and not rolled back.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("in.txt"));
            out.write(1);
            out.putNextEntry(new ZipEntry("../out.txt"));
            out.write(2);
        }
        assertFalse(ZipUtils.unzip(zip.getPath(), new File(base, "target").getPath()));
        assertTrue(new File(base, "target/in.txt").exists());
        assertFalse(new File(base, "out.txt").exists());
    }
}
