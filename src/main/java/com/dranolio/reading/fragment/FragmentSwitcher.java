package com.dranolio.reading.fragment;

import android.os.Bundle;
import android.support.v4.a.h;
import android.support.v4.a.m;
import android.support.v4.a.r;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FragmentSwitcher {

    private Map<String, TabInfo> fragmentInfos;
    private m fragmentManager;

    private class TabInfo {
        String tag;
        Class<? extends h> fragmentClass;
        public int containerId;
        public a.a.d.a_2 callback;
        public Bundle arguments;

        TabInfo(String tag, Class<? extends h> fragmentClass, int containerId, Bundle arguments, a.a.d.a_2 callback) {
            this.tag = tag;
            this.fragmentClass = fragmentClass;
            this.containerId = containerId;
            this.callback = callback;
            this.arguments = arguments;
        }
    }

    public FragmentSwitcher(m fm) {
        fragmentInfos = new HashMap<>();
        fragmentManager = fm;
    }

    public boolean register(String tag, Class<? extends h> fragmentClass, int containerId, Bundle arguments, a.a.d.a_2 callback) {
        if (fragmentClass == null) {
            return false;
        }
        if (fragmentInfos.containsKey(fragmentClass.getName())) {
            return false;
        }
        fragmentInfos.put(tag, new TabInfo(tag, fragmentClass, containerId, arguments, callback));
        return true;
    }

    public boolean switchTo(String tag, boolean isFirst) {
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
        h destFragment = fragmentManager.a(tag);
        if (destFragment == null) {
            try {
                destFragment = info.fragmentClass.getConstructor().newInstance();
                destFragment.b(info.arguments);
                fragmentManager.a().a(info.containerId, destFragment, tag).b();
            } catch (Throwable e) {
                e.printStackTrace();
                try {
                    fragmentManager.a().a(destFragment).c();
                    destFragment = info.fragmentClass.getConstructor().newInstance();
                    destFragment.b(info.arguments);
                    fragmentManager.a().a(info.containerId, destFragment, tag).c();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    return false;
                }
            }
        }
        r transaction = fragmentManager.a();
        if (enter != -1 && exit != -1) {
            if (popEnter != -1 && popExit != -1) {
                transaction.a(enter, exit, popEnter, popExit);
            } else {
                transaction.a(enter, exit);
            }
        }
        List<h> fragments = fragmentManager.c();
        if (fragments != null) {
            for (h fragment : fragments) {
                if (fragment != null && fragment != destFragment && !fragment.n()) {
                    transaction.b(fragment);
                    fragment.b(false);
                }
            }
        }
        transaction.c(destFragment);
        destFragment.b(true);
        if (isFirst) {
            transaction.a((String) null);
        }
        transaction.c();
        try {
            if (info.callback != null) {
                info.callback.a();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }
}
