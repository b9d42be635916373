/*
 * Shows one registered fragment at a time in its container, chosen by tag. register records the
 * class, container, arguments and an optional callback for each tag. switchTo creates the fragment
 * on first use, then hides every other visible fragment in the manager and shows the target in one
 * transaction. Visibility hints are set along with hide and show, and web fragments use them to
 * pause and resume their pages. Fragments are found by tag in the FragmentManager, so a tag must
 * be unique across all fragments that manager holds.
 */
package com.dranolio.reading.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import io.reactivex.functions.Action;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FragmentSwitcher {

    /**
     * Keyed by tag; once added, an entry is never replaced.
     */
    private Map<String, TabInfo> fragmentInfos;
    private FragmentManager fragmentManager;

    private class TabInfo {
        String tag;
        Class<? extends Fragment> fragmentClass;
        public int containerId;
        public Action callback;
        public Bundle arguments;

        TabInfo(String tag, Class<? extends Fragment> fragmentClass, int containerId, Bundle arguments, Action callback) {
            this.tag = tag;
            this.fragmentClass = fragmentClass;
            this.containerId = containerId;
            this.callback = callback;
            this.arguments = arguments;
        }
    }

    public FragmentSwitcher(FragmentManager fm) {
        fragmentInfos = new HashMap<>();
        fragmentManager = fm;
    }

    /**
     * Returns false for a null class or a tag already registered, leaving the first registration
     * in effect.
     */
    public boolean register(String tag, Class<? extends Fragment> fragmentClass, int containerId, Bundle arguments, Action callback) {
        if (fragmentClass == null) {
            return false;
        }
        if (fragmentInfos.containsKey(tag)) {
            return false;
        }
        fragmentInfos.put(tag, new TabInfo(tag, fragmentClass, containerId, arguments, callback));
        return true;
    }

    public boolean switchTo(String tag, boolean isFirst) {
        // -1 means no custom animation.
        return switchToWithAnim(tag, isFirst, -1, -1, -1, -1);
    }

    public boolean switchToWithAnim(String tag, boolean isFirst, int enter, int exit, int popEnter, int popExit) {
        if (tag == null) {
            return false;
        }
        if (!fragmentInfos.containsKey(tag)) {
            return false;
        }
        TabInfo info = fragmentInfos.get(tag);
        if (info == null || info.fragmentClass == null) {
            return false;
        }
        // Reuses a fragment the manager already holds under this tag, such as one it restored
        // itself, so arguments are not set again.
        Fragment destFragment = fragmentManager.findFragmentByTag(tag);
        if (destFragment == null) {
            try {
                destFragment = info.fragmentClass.getConstructor().newInstance();
                destFragment.setArguments(info.arguments);
                // If creating or committing fails, the catch removes the partly added fragment and
                // retries once with commitAllowingStateLoss. A second failure returns false before
                // anything is hidden.
                fragmentManager.beginTransaction().add(info.containerId, destFragment, tag).commit();
            } catch (Throwable e) {
                e.printStackTrace();
                try {
                    fragmentManager.beginTransaction().remove(destFragment).commitAllowingStateLoss();
                    destFragment = info.fragmentClass.getConstructor().newInstance();
                    destFragment.setArguments(info.arguments);
                    fragmentManager.beginTransaction().add(info.containerId, destFragment, tag).commitAllowingStateLoss();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    return false;
                }
            }
        }
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Animations apply only when enter and exit are both set, and pop animations only when
        // both pop values are set as well. For example, (a, b, -1, -1) uses the two-argument form.
        if (enter != -1 && exit != -1) {
            if (popEnter != -1 && popExit != -1) {
                transaction.setCustomAnimations(enter, exit, popEnter, popExit);
            } else {
                transaction.setCustomAnimations(enter, exit);
            }
        }
        List<Fragment> fragments = fragmentManager.getFragments();
        if (fragments != null) {
            for (Fragment fragment : fragments) {
                // Hides every other visible fragment in the manager, not only the registered ones.
                if (fragment != null && fragment != destFragment && !fragment.isHidden()) {
                    transaction.hide(fragment);
                    fragment.setUserVisibleHint(false);
                }
            }
        }
        transaction.show(destFragment);
        destFragment.setUserVisibleHint(true);
        // isFirst puts the switch on the back stack, so Back undoes it.
        if (isFirst) {
            transaction.addToBackStack(null);
        }
        // commitAllowingStateLoss does not throw when called after state is saved, but the change
        // may then be lost when state is restored.
        transaction.commitAllowingStateLoss();
        try {
            // The callback runs after the commit is scheduled. Its exceptions are printed and do
            // not change the true result.
            if (info.callback != null) {
                info.callback.run();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }
}
