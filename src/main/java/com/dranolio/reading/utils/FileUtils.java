/*
 * Static helpers for deleting file trees, creating directories, reading and writing whole text
 * files, and moving files. Failures come back as false or null rather than as exceptions, and
 * IOException stack traces are printed. readFile and writeFile both use UTF-8, so text written by
 * one reads back unchanged through the other. IoUtils.closeAll closes streams in the finally
 * blocks.
 */
package com.dranolio.reading.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * File helpers. Text is read and written as UTF-8.
 */
public class FileUtils {

    /**
     * Answers whether moveFile may replace a destination that already exists.
     */
    public interface OnReplaceListener {
        boolean onReplace();
    }

    /**
     * Deletes a file, or a directory with everything in it. True when nothing is left.
     */
    public static boolean deleteFile(File file) {
        // A missing file counts as deleted, so deleting twice still returns true.
        if (file == null || !file.exists()) {
            return true;
        }
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    // The children's results are ignored; if any child remains, the final delete
                    // of the non-empty directory fails and returns false.
                    deleteFile(child);
                }
            }
        }
        return file.delete();
    }

    /**
     * Creates the directory and its parents when absent. True when it exists afterwards.
     */
    public static boolean createDir(File dir) {
        // isDirectory is checked first, so an existing directory returns true without calling
        // mkdirs; a plain file at that path makes both checks false.
        return dir.isDirectory() || dir.mkdirs();
    }

    /**
     * Writes the text to the file, replacing its content.
     */
    public static boolean writeFile(File file, String content) {
        OutputStream out = null;
        try {
            // Opening without append truncates an existing file and creates a missing one, but not
            // its parent directories.
            out = new FileOutputStream(file);
            out.write(content.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            IoUtils.closeAll(out);
        }
    }

    /**
     * The whole file as text, or null when it is missing or unreadable.
     */
    public static String readFile(File file) {
        if (!exists(file)) {
            return null;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            // The buffer has the length seen at open time; if the file shrinks meanwhile, only the
            // bytes actually read are decoded, and bytes added later are not read.
            byte[] buffer = new byte[(int) file.length()];
            int read = 0;
            // read may return fewer bytes than asked for, so the loop runs until the buffer is
            // full or read returns -1 at end of stream.
            while (read < buffer.length) {
                int n = in.read(buffer, read, buffer.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
            return new String(buffer, 0, read, StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            IoUtils.closeAll(in);
        }
    }

    public static boolean exists(File file) {
        return file != null && file.exists();
    }

    /**
     * Moves src to dest, creating dest's parent directories. When dest exists, listener decides:
     * true replaces it, false keeps it and the call still succeeds. A rename that fails (for
     * example across storage volumes) falls back to copy and delete. False when src is missing,
     * src and dest are the same file, or the copy fails.
     */
    public static boolean moveFile(File src, File dest, OnReplaceListener listener) {
        // Absolute forms make a relative and an absolute path to the same place compare equal, for
        // example "a" in working directory /d and "/d/a".
        if (!exists(src) || dest == null || src.getAbsoluteFile().equals(dest.getAbsoluteFile())) {
            return false;
        }
        if (dest.exists()) {
            // With no listener, an existing destination is kept and true is returned, and src
            // stays where it is.
            if (listener == null || !listener.onReplace()) {
                return true;
            }
            // Deleted first because renameTo does not overwrite on every platform; a directory at
            // dest is removed with everything in it.
            deleteFile(dest);
        }
        // The absolute form gives even a bare name such as "x" a parent: the working directory.
        File parent = dest.getAbsoluteFile().getParentFile();
        if (parent != null) {
            createDir(parent);
        }
        // A rename moves the file cheaply within one file system; on failure it returns false
        // instead of throwing.
        if (src.renameTo(dest)) {
            return true;
        }
        boolean copied = false;
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(src);
            out = new FileOutputStream(dest);
            byte[] buffer = new byte[8192];
            int n;
            // Copies in 8 KB chunks until read returns -1.
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            copied = true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            IoUtils.closeAll(in, out);
        }
        // A partial copy is deleted so that no truncated file is left at dest; src is kept.
        if (!copied) {
            dest.delete();
            return false;
        }
        // The source is deleted only after a full copy; if this delete fails, the call still
        // returns true and both files remain.
        src.delete();
        return true;
    }
}
