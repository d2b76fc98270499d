/*
 * Template Activity for MVP screens. onCreate calls the subclass hooks so that the layout is set
 * before initData touches any view. onDestroy forwards to mPresenter when a subclass has assigned
 * one. Subclasses also supply showLoading and hideLoading.
 */
package com.fenrorex.bluetooth.activity;

import android.app.Activity;
import android.os.Bundle;

import com.fenrorex.universal.dagger.component.AppComponent;
import com.fenrorex.universal.mvp.IPresenter;

/**
 * Base of the module's screens: builds the screen in the order setupActivityComponent,
 * setContentView(initContextView), initData, and destroys the presenter with the screen.
 */
public abstract class BaseSwipeMVPActivity<P extends IPresenter> extends Activity {

    /**
     * Only subclasses set this; while it stays null, onDestroy skips the presenter call.
     */
    protected P mPresenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This module is started without the app's dagger graph, so there is no component to hand on.
        setupActivityComponent(null);
        setContentView(initContextView(savedInstanceState));
        initData(savedInstanceState);
    }

    /**
     * Empty by default, so overriding it is optional; onCreate passes null, so an override cannot
     * rely on its argument.
     */
    public void setupActivityComponent(AppComponent appComponent) {
    }

    public abstract int initContextView(Bundle savedInstanceState);

    public abstract void initData(Bundle savedInstanceState);

    public abstract void showLoading();

    public abstract void hideLoading();

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mPresenter != null) {
            mPresenter.onDestroy();
        }
    }
}
