package com.dranolio.reading.activity;

import android.os.Bundle;

public abstract class BaseActivity extends com.f.a.b.a.a_2 {
    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }

    private void init() {
        preInit();
        initContent();
        postInit();
    }

    protected void preInit() {
    }

    protected abstract void initContent();

    protected void postInit() {
    }
}
