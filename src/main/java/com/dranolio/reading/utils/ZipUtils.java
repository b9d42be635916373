/*
 * Extracts a zip archive into a target directory, refusing entries that would land outside it.
 * Each entry path is checked for "../" and then by canonical path; a failing entry stops
 * extraction and returns false, leaving files already written in place. Parent directories are
 * created as needed and streams are closed in the finally block.
 */
package com.dranolio.reading.utils;

import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public class ZipUtils {

    public static boolean unzip(String zipFilePathname, String targetDirectory)
            throws IOException{
        File zipFile = new File(zipFilePathname);
        // A missing archive or an empty target returns false before anything is created.
        if (!zipFile.exists() || TextUtils.isEmpty(targetDirectory))
            return false;

        File outputDirectory = new File(targetDirectory);
        mkdirsIfAbsent(outputDirectory);
        // The canonical form resolves links and dot segments, giving a fixed prefix for the
        // containment check.
        String canonicalTargetDirectory = outputDirectory.getCanonicalPath();

        ZipFile zip = null;
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            zip = new ZipFile(zipFile);
            for (Enumeration entries = zip.entries();entries.hasMoreElements();) {
                ZipEntry entry = (ZipEntry) entries.nextElement();
                if (entry.getName().contains("../")) //过滤
                    return false;
                inputStream = zip.getInputStream(entry);
                String zipEntryFullPathname = targetDirectory + File.separator + entry.getName();
                zipEntryFullPathname = new String(zipEntryFullPathname.getBytes("UTF-8"), "UTF-8");
                File file = new File(zipEntryFullPathname);
                // The canonical check also catches escapes the substring test misses, such as a
                // path through a symbolic link pointing outside the target.
                if (!isInsideDirectory(file, canonicalTargetDirectory))
                    return false;
                if (!file.exists()) {
                    if (entry.isDirectory())
                        mkdirsIfAbsent(file);
                    else {
                        File parent = file.getParentFile();
                        if (!parent.exists()) {
                            mkdirsIfAbsent(parent);
                        }
                    }
                }
                if (!entry.isDirectory()) {
                    outputStream = new FileOutputStream(file);
                    // Bytes are copied in chunks of up to 1 MiB until read returns no more data.
                    byte[] buffer = new byte[1024 * 1024];
                    int length = 0;
                    while ((length = inputStream.read(buffer)) > 0) {
                        outputStream.write(buffer, 0, length);
                    }
                    // Closing each output stream inside the loop keeps only one file handle open
                    // at a time.
                    outputStream.close();
                }
                inputStream.close();
            }
            return true;
        } catch (ZipException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Runs on every return path, including the early false returns inside the loop.
            if (null != zip)
                zip.close();
            if (null != inputStream)
                inputStream.close();
            if (null != outputStream)
                outputStream.close();
        }
        return false;
    }

    private static boolean isInsideDirectory(File file, String canonicalDirectory) throws IOException {
        String canonicalPath = file.getCanonicalPath();
        // Requiring the separator after the prefix stops a sibling such as /data/out2 from
        // matching /data/out; a directory already ending in the separator, like the root, is used
        // as is.
        return canonicalPath.equals(canonicalDirectory)
                || canonicalPath.startsWith(canonicalDirectory.endsWith(File.separator)
                ? canonicalDirectory : canonicalDirectory + File.separator);
    }

    /**
     * Returns true only when it created the directory; null, an existing path or a failed mkdirs
     * give false, and the callers here ignore the result.
     */
    private static boolean mkdirsIfAbsent(File file) {
        if (null != file && !file.exists()) {
            return file.mkdirs();
        } else
            return false;
    }
}
