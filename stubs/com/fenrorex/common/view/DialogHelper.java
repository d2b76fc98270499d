// Stand-in for the app's common module, which is not part of this code.
package com.fenrorex.common.view;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.fenrorex.common.R;

public class DialogHelper {
    private final Context mContext;

    public DialogHelper(Context context) {
        mContext = context;
    }

    /** A title, the text field wifi_conn_pwd with its clear button img_cancel, and OK / Cancel. */
    public CenterDialog createEditDialog(CenterDialog.onCenterItemClickListener listener, String title) {
        return create(listener, title, R.id.img_cancel, R.id.tv_delete_ok, R.id.tv_cancel);
    }

    /** A message with OK / Cancel. */
    public CenterDialog createConvExitDialog(CenterDialog.onCenterItemClickListener listener, String message) {
        CenterDialog dialog = create(listener, message, R.id.tv_delete_ok, R.id.tv_cancel);
        dialog.getContentView().findViewById(R.id.wifi_conn_pwd).setVisibility(View.GONE);
        dialog.getContentView().findViewById(R.id.img_cancel).setVisibility(View.GONE);
        return dialog;
    }

    private CenterDialog create(CenterDialog.onCenterItemClickListener listener, String text, int... buttonIds) {
        CenterDialog dialog = new CenterDialog(mContext, R.layout.dialog_center, buttonIds, listener);
        ((TextView) dialog.getContentView().findViewById(R.id.tv_dialog_title)).setText(text);
        return dialog;
    }
}
