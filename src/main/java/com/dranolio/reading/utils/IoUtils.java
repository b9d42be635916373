/*
 * Best-effort cleanup that closes several resources in one call and swallows close failures, so a
 * caller's finally block needs no nested try.
 */
package com.dranolio.reading.utils;

import java.io.Closeable;
import java.io.IOException;

public class IoUtils {

    /**
     * Closes each non-null argument in order; an IOException from one does not stop the others.
     */
    public static void closeAll(Closeable... closeables) {
        if (closeables == null) {
            return;
        }
        for (Closeable closeable : closeables) {
            if (closeable == null) {
                continue;
            }
            try {
                closeable.close();
            } catch (IOException e) {
                // The failure is only printed, and the loop goes on to the next resource.
                e.printStackTrace();
            }
        }
    }
}
