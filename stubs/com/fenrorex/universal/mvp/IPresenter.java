// Stand-in for the app's universal MVP module, which is not part of this code.
package com.fenrorex.universal.mvp;

public interface IPresenter {
    void onDestroy();
}
