// Stand-in for the app's universal MVP module, which is not part of this code.
package com.fenrorex.universal.mvp;

public abstract class BasePresenter<M, V> implements IPresenter {
    protected M mModel;
    protected V mView;
}
