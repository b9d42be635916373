/*
 * Reports page-view start and end to a statistics SDK, using the name passed in the
 * "fragment_name" argument. Visibility is tracked both through the lifecycle, which is skipped
 * while the fragment is hidden, and through hide and show, so a fragment switched by hiding is
 * counted only while it is shown.
 */
package com.dranolio.reading.fragment;

import android.os.Bundle;

import com.trello.rxlifecycle2.components.support.RxFragment;

public class BaseFragment extends RxFragment {

    /**
     * Empty by default. It becomes null when arguments exist but lack the key, because getString
     * then returns null.
     */
    protected String fragmentName = "";

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Bundle args = getArguments();
        if (args != null) {
            fragmentName = args.getString("fragment_name");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A hidden fragment already ended its page in onHiddenChanged, so it is skipped here to
        // avoid a second start or end.
        if (!isHidden()) {
            com.xiaomi.mistatistic.sdk.MiStatInterface.recordPageStart(getContext(), fragmentName);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (!isHidden()) {
            com.xiaomi.mistatistic.sdk.MiStatInterface.recordPageEnd();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {
            com.xiaomi.mistatistic.sdk.MiStatInterface.recordPageEnd();
        } else {
            com.xiaomi.mistatistic.sdk.MiStatInterface.recordPageStart(getContext(), fragmentName);
        }
    }
}
