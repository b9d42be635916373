/*
 * Keeps only a platform name for the failure message; execute gets everything else on each call.
 */
package com.dranolio.reading.social.action.handler;

import android.app.Activity;
import android.content.Intent;

import com.dranolio.reading.social.action.ShareResultListener;

/**
 * A ShareDispatcher platform. No vendor share SDK is in this build, so execute reports failure
 * and closes the host activity, as ShareDispatcher does for an unknown platform.
 */
public abstract class ShareHandler {

    private final String platformName;

    protected ShareHandler(String platformName) {
        this.platformName = platformName;
    }

    public void execute(Activity activity, ShareResultListener listener, boolean sandboxMode) {
        // The listener is told before the activity closes; for example, the name "QQ" gives the
        // message "no QQ SDK in this build".
        listener.onFailure(new UnsupportedOperationException("no " + platformName + " SDK in this build"));
        // The checks avoid finishing a null activity or finishing an activity twice.
        if (activity != null && !activity.isFinishing()) {
            activity.finish();
        }
    }

    /**
     * execute starts nothing, so there is no result to handle.
     */
    public void handleResult(int requestCode, int resultCode, Intent data) {
    }
}
