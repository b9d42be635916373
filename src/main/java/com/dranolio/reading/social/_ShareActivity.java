/*
 * Started through newIntent. In onCreate it hands the share to ShareManager or ShareDispatcher,
 * and afterwards it routes every result back to them. Results arrive through onActivityResult or,
 * when a platform's app reopens this activity, through onNewIntent. After each, finishIfReported
 * closes the activity once the ShareManager share has reported. A ShareDispatcher share closes the
 * activity itself, as ShareHandler.execute does.
 */
package com.dranolio.reading.social;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Translucent host for one share. Request code 798 (ShareManager.share) runs ShareManager; any
 * other code runs ShareDispatcher.
 */
public class _ShareActivity extends Activity {

    private static final String EXTRA_REQUEST_CODE = "request_code";

    static final int SHARE_MANAGER_REQUEST = 798;

    private boolean managerShare;

    public static Intent newIntent(Context context, int requestCode) {
        Intent intent = new Intent(context, _ShareActivity.class);
        intent.putExtra(EXTRA_REQUEST_CODE, requestCode);
        // Starting an activity from a context that is not an Activity needs
        // FLAG_ACTIVITY_NEW_TASK, or startActivity throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra reads as 0, which selects ShareDispatcher.
        managerShare = getIntent().getIntExtra(EXTRA_REQUEST_CODE, 0) == SHARE_MANAGER_REQUEST;
        if (managerShare) {
            ShareManager.launchShare(this);
            finishIfReported();
        } else {
            ShareDispatcher.launch(this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both receive every result, whichever of them started this share.
        ShareManager.handleResult(data);
        ShareDispatcher.onActivityResult(requestCode, resultCode, data);
        finishIfReported();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        ShareManager.handleResult(intent);
        finishIfReported();
    }

    // Only for the ShareManager share: its callback resets the share state, which clears
    // ShareManager.callback, once success, failure or cancel is reported. ShareManager finishes
    // this activity itself on its failure paths, hence the isFinishing check.
    private void finishIfReported() {
        if (managerShare && ShareManager.callback == null && !isFinishing()) {
            finish();
        }
    }
}
