/*
 * Wraps one image source string and sorts it into three kinds by prefix: data:, http(s), or a
 * local path. getFile resolves local paths. getBitmap decodes local files and base64 data URIs on
 * its first call, then caches the result, including a null result.
 */
package com.dranolio.reading.social.share;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import java.io.File;

/**
 * The image of a share, given as a data: URI (base64), an http(s) URL or a local file path
 * (plain or file://). The bitmap is decoded on the first getBitmap() call.
 */
public class ShareImage {

    private final String source;

    private Bitmap bitmap;

    /**
     * Kept separate from bitmap so that a failed decode, which leaves bitmap null, is not tried
     * again.
     */
    private boolean decoded;

    public ShareImage(String source) {
        this.source = source;
    }

    /**
     * Returns null when there is no source, the data cannot be decoded, or the source is an
     * http(s) URL: nothing fetches remote images, so those have no bitmap here.
     */
    public Bitmap getBitmap() {
        if (!decoded) {
            decoded = true;
            bitmap = decode();
        }
        return bitmap;
    }

    /**
     * The local file behind a path or file:// source, or null for data: and http(s) sources.
     */
    public File getFile() {
        if (TextUtils.isEmpty(source) || source.startsWith("data:") || isRemote()) {
            return null;
        }
        String path = source.startsWith("file://") ? Uri.parse(source).getPath() : source;
        return path == null ? null : new File(path);
    }

    private boolean isRemote() {
        return source.startsWith("http://") || source.startsWith("https://");
    }

    private Bitmap decode() {
        if (TextUtils.isEmpty(source) || isRemote()) {
            return null;
        }
        if (source.startsWith("data:")) {
            int comma = source.indexOf(',');
            // Only base64 data URIs are read: "data:image/png;base64,..." passes, while
            // "data:text/plain,hi" returns null.
            if (comma < 0 || !source.substring(0, comma).endsWith(";base64")) {
                return null;
            }
            byte[] bytes;
            try {
                // Malformed base64 throws IllegalArgumentException and gives null; valid base64
                // that is not an image makes decodeByteArray return null.
                bytes = Base64.decode(source.substring(comma + 1), Base64.DEFAULT);
            } catch (IllegalArgumentException e) {
                return null;
            }
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        }
        File file = getFile();
        return file == null ? null : BitmapFactory.decodeFile(file.getPath());
    }
}
