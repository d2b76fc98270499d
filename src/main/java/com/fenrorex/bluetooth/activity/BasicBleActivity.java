/*
 * Base activity for the Bluetooth screens: it leaves the loading hooks empty, tints the status
 * bar, keeps the activity as mContext and sends every key event through one CommonLongKeyHandler.
 */
package com.fenrorex.bluetooth.activity;

import android.content.Context;
import android.view.KeyEvent;
import android.widget.LinearLayout;

import com.fenrorex.bluetooth.R;
import com.fenrorex.common.utils.CommonLongKeyHandler;
import com.fenrorex.common.utils.StatusBarCompat;
import com.fenrorex.universal.dagger.component.AppComponent;
import com.fenrorex.universal.mvp.IPresenter;

public abstract class BasicBleActivity <P extends IPresenter> extends BaseSwipeMVPActivity<P> {

    protected Context mContext;
    private LinearLayout linear_back;

    public CommonLongKeyHandler mKeyHandler;

    @Override
    public void showLoading() {
    }

    @Override
    public void hideLoading() {

    }

    @Override
    public void setupActivityComponent(AppComponent appComponent) {
        super.setupActivityComponent(appComponent);
        StatusBarCompat.compat(this, getResources().getColor(R.color.bt_color_title_bg));
        mContext = this;
        mKeyHandler = new CommonLongKeyHandler(this);
    }

    /**
     * The handler's return value replaces the default dispatch, so this relies on
     * setupActivityComponent having created mKeyHandler first.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return mKeyHandler.handler(event);
    }
}
