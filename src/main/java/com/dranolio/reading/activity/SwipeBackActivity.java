/*
 * Adds swipe-to-go-back to subclasses: preInit attaches the Slidr helper before initContent runs,
 * unless isSwipeBackEnabled is overridden to return false. The startActivity overrides drop
 * launches made while this activity isn't resumed according to ActivityTracker, and play a forward
 * transition whenever the target is itself a SwipeBackActivity.
 */
package com.dranolio.reading.activity;

import android.content.Intent;
import android.os.Bundle;

import com.dranolio.reading.R;
import com.dranolio.reading.utils.ActivityTracker;
import com.r0adkll.slidr.Slidr;
import com.r0adkll.slidr.model.SlidrInterface;

public abstract class SwipeBackActivity extends BaseActivity {
    private SlidrInterface swipeHelper;

    @Override
    protected void preInit() {
        super.preInit();
        if (isSwipeBackEnabled()) {
            swipeHelper =  Slidr.attach(this);
        }
    }

    public void setSwipeBackEnabled(boolean enabled) {
        // A null helper means swipe-back was never attached, so locking and unlocking are no-ops.
        if (swipeHelper == null) {
            return;
        }
        if (enabled) {
            swipeHelper.unlock();
        } else {
            swipeHelper.lock();
        }
    }

    @Override
    public void startActivity(Intent intent) {
        if (!ActivityTracker.isActivityResumed(this)) {
            return;
        }
        super.startActivity(intent);
        if (isSwipeBackTarget(intent)) {
            // overridePendingTransition must follow the start call directly to apply to this
            // launch.
            startForwardTransition();
        }
    }

    @Override
    public void startActivity(Intent intent, Bundle options) {
        if (!ActivityTracker.isActivityResumed(this)) {
            return;
        }
        super.startActivity(intent, options);
        if (isSwipeBackTarget(intent)) {
            startForwardTransition();
        }
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);
        if (isSwipeBackTarget(intent)) {
            startForwardTransition();
        }
    }

    private boolean isSwipeBackTarget(Intent intent) {
        try {
            // Implicit intents have no component and get no animation. Otherwise the target class
            // is loaded by name, so SettingActivity counts while MainActivity, a plain
            // BaseActivity, does not. A class that can't be loaded is logged and treated as no
            // match.
            if (intent.getComponent() == null) {
                return false;
            }
            // If intent's target class is subclass of SwipeBackActivity
            // run enter animation
            if (SwipeBackActivity.class.isAssignableFrom(Class.forName(intent.getComponent().getClassName()))) {
                return true;
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

    public void startForwardTransition() {
        overridePendingTransition(R.anim.bga_sbl_activity_forward_enter, R.anim.bga_sbl_activity_forward_exit);
    }

    protected boolean isSwipeBackEnabled() {
        return true;
    }
}
