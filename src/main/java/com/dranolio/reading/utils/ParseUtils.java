/*
 * Lenient integer parsing for text that may be missing, padded or malformed.
 */
package com.dranolio.reading.utils;

public class ParseUtils {

    /**
     * Integer.parseInt of the trimmed text; null or text that is not a number gives 0.
     */
    public static int parseInt(String s) {
        if (s == null) {
            return 0;
        }
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            // Overflow also ends up here: "3000000000" gives 0, not a clamped value.
            return 0;
        }
    }
}
