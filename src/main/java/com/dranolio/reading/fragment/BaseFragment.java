package com.dranolio.reading.fragment;

import android.os.Bundle;

public class BaseFragment extends com.f.a.b.a.b_2 {

    protected String fragmentName = "";

    @Override
    public void f(Bundle bundle) {
        super.f(bundle);
        Bundle args = d();
        if (args != null) {
            fragmentName = args.getString("fragment_name");
        }
    }

    @Override
    public void q() {
        super.q();
        if (!n()) {
            com.xiaomi.d.a.c_2.a(f(), fragmentName);
        }
    }

    @Override
    public void r() {
        super.r();
        if (!n()) {
            com.xiaomi.d.a.c_2.b();
        }
    }

    @Override
    public void a(boolean hidden) {
        super.a(hidden);
        if (hidden) {
            com.xiaomi.d.a.c_2.b();
        } else {
            com.xiaomi.d.a.c_2.a(f(), fragmentName);
        }
    }
}
