/*
 * Decides at startup whether to seed web view storage from a bundled archive, and does it.
 * prepareWebViewCache checks that the Local Storage and Application Cache folders under the app's
 * miui_webview directory exist and are non-empty, then falls back to a stored flag. If any check
 * calls for it, extractFeedCache copies the asset to a temporary zip, unpacks it into the app data
 * root and records whether unpacking succeeded.
 */
package com.dranolio.reading.utils;

import android.content.Context;
import android.content.res.AssetManager;

import com.dranolio.reading.prefs.CommonPrefs;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class WebViewCacheHelper {
    public WebViewCacheHelper() {
    }

    public static void prepareWebViewCache(Context context) {
        boolean needExtract = false;
        File dir = context.getDir("miui_webview", Context.MODE_PRIVATE);
        File lsFile = new File(dir, "Local Storage");
        // A plain file in the folder's place is replaced by an empty folder, which then counts as
        // empty and triggers extraction.
        if (lsFile.exists()) {
            if (!lsFile.isDirectory()) {
                lsFile.delete();
                lsFile.mkdirs();
            }
            String[] files = lsFile.list();
            if (files == null || files.length == 0) {
                needExtract = true;
            }
        } else {
            needExtract = true;
        }

        // The second folder is checked only when the first one passed.
        if (!needExtract) {
            lsFile = new File(dir, "Application Cache");
            if (lsFile.exists()) {
                if (!lsFile.isDirectory()) {
                    lsFile.delete();
                    lsFile.mkdirs();
                }
                String[] files = lsFile.list();
                if (files == null || files.length == 0) {
                    needExtract = true;
                }
            } else {
                needExtract = true;
            }
        }

        if (!needExtract) {
            // Even with both folders filled, the stored flag still forces a copy.
            needExtract = CommonPrefs.isNeedCopyCache();
        }

        if (needExtract) {
            if (!dir.exists()) {
                dir.mkdirs();
            }

            extractFeedCache(context);
        }

    }

    // Copies the bundled feed cache archive out of the assets and unpacks it into the app data directory.
    private static void extractFeedCache(Context context) {
        // The parent of the files directory is the app's data root, and archive entries are
        // unpacked relative to it.
        File targetDir = new File(context.getFilesDir().getParent());
        AssetManager am = context.getAssets();
        InputStream inputStream = null;
        FileOutputStream fileOutputStream = null;
        BufferedOutputStream bos = null;

        try {
            inputStream = am.open("feedCache.zip");
            File cacheTargetFile = new File(targetDir, "cache.zip");
            fileOutputStream = new FileOutputStream(cacheTargetFile);
            bos = new BufferedOutputStream(fileOutputStream, 2048);
            byte[] temp = new byte[2048];

            while (true) {
                int len;
                if ((len = inputStream.read(temp, 0, temp.length)) == -1) {
                    // Flushing before unzipping makes sure the whole archive is on disk; without
                    // it the last buffered bytes could be missing.
                    bos.flush();
                    boolean extracted = ZipUtils.unzip(cacheTargetFile.getPath(), targetDir.getPath());
                    // On any exception or failed unzip the copy stays due; a partial cache.zip may
                    // remain after an exception.
                    cacheTargetFile.delete();
                    // Success clears the flag, so later starts with filled folders skip the copy.
                    CommonPrefs.setNeedCopyCache(!extracted);
                    return;
                }

                bos.write(temp, 0, len);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        } finally {
            // Streams are closed here on both the normal return and the exception path.
            IoUtils.closeAll(bos, fileOutputStream, inputStream);
        }

    }
}
