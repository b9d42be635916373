/*
 * Dismisses the soft keyboard for the window that a given view is attached to.
 */
package com.dranolio.reading.utils;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class KeyboardUtils {

    /**
     * Hides the soft keyboard shown for the window that holds the view.
     */
    public static void hideSoftInput(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Flags 0 asks for a plain hide with no extra conditions.
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
