// Stand-in for the app's common module, which is not part of this code.
package com.fenrorex.common.view;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;

/**
 * A dialog over one content view; a click on any of its buttons goes to the listener.
 */
public class CenterDialog extends Dialog implements View.OnClickListener {
    private final View mContentView;
    private final onCenterItemClickListener mListener;

    public interface onCenterItemClickListener {
        void OnCenterItemClick(CenterDialog dialog, View view);
    }

    public CenterDialog(Context context, int layoutId, int[] buttonIds, onCenterItemClickListener listener) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        mListener = listener;
        mContentView = LayoutInflater.from(context).inflate(layoutId, null);
        setContentView(mContentView);
        for (int id : buttonIds) {
            mContentView.findViewById(id).setOnClickListener(this);
        }
    }

    public View getContentView() {
        return mContentView;
    }

    @Override
    public void onClick(View v) {
        mListener.OnCenterItemClick(this, v);
    }
}
