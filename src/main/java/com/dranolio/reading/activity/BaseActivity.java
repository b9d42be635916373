/*
 * Fixes the setup order for every screen: the final onCreate calls super, then preInit,
 * initContent and postInit in turn, so subclasses override those hooks rather than onCreate.
 */
package com.dranolio.reading.activity;

import android.os.Bundle;

import com.trello.rxlifecycle2.components.support.RxAppCompatActivity;

public abstract class BaseActivity extends RxAppCompatActivity {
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
