/*
 * Wraps an AlertDialog in a Runnable whose run dismisses it, so dismissal can be handed to
 * anything that runs tasks.
 */
package com.dranolio.reading.activity;

import android.app.AlertDialog;

final class DialogDismisser implements Runnable {
    private final AlertDialog dialog;

    private DialogDismisser(AlertDialog dialog) {
        this.dialog = dialog;
    }

    static Runnable create(AlertDialog dialog) {
        return new DialogDismisser(dialog);
    }

    @Override
    public void run() {
        dialog.dismiss();
    }
}
