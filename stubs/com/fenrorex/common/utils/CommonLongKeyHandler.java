// Stand-in for the app's common module, which is not part of this code.
package com.fenrorex.common.utils;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;

/**
 * Gives a key event the activity's normal dispatch: first the window's views, then the activity's
 * own key callbacks (so the back key still closes the screen).
 */
public class CommonLongKeyHandler {
    private final Activity mActivity;

    public CommonLongKeyHandler(Activity activity) {
        mActivity = activity;
    }

    public boolean handler(KeyEvent event) {
        mActivity.onUserInteraction();
        if (mActivity.getWindow().superDispatchKeyEvent(event)) {
            return true;
        }
        View decor = mActivity.getWindow().getDecorView();
        return event.dispatch(mActivity, decor.getKeyDispatcherState(), mActivity);
    }
}
