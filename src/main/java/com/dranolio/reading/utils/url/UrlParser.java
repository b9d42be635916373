/*
 * Turns text into a 32-character lowercase MD5 hex digest. getKey and getFileName are the same
 * mapping, so a URL's preference key and its file name always match.
 */
package com.dranolio.reading.utils.url;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Stable names derived from URLs: the lower-case MD5 hex of the URL text, usable both as a
 * preference key and as a file name. A null URL is treated as "".
 */
public class UrlParser {

    public static String getKey(String url) {
        return md5(url == null ? "" : url);
    }

    /**
     * A file name without extension for the URL; the same URL always gives the same name.
     */
    public static String getFileName(String url) {
        return getKey(url);
    }

    /**
     * Lower-case MD5 hex of the text.
     */
    public static String md5(String text) {
        try {
            // Uses UTF-8 bytes, so the digest does not depend on the device's default charset.
            byte[] bytes = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                // Masking to 0–255 and padding to two digits turns a byte 0x0a into "0a" and a
                // byte -1 into "ff".
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }
}
