/*
 * Shared Robolectric helpers for the Bluetooth tests: they make shadowed devices, deliver adapter
 * broadcasts synchronously, and read text, counts and rows from the screens and rename dialogs.
 * Each broadcast and row lookup idles the main looper, so receivers and list layout have run
 * before a test asserts.
 */
package com.fenrorex.bluetooth;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The system's side of the tests: devices, adapter broadcasts, and reading the screens. */
public class BleTestSupport {

    public static BluetoothDevice device(String mac, String name, int bondState) {
        // getRemoteDevice gives devices that compare equal for the same MAC, so a test can
        // re-create a device and still match earlier rows or intent extras.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(bondState);
        return device;
    }

    /** Sends an adapter broadcast with the device, when there is one, and delivers it. */
    public static void send(String action, BluetoothDevice device) {
        // A null device still puts an EXTRA_DEVICE key, whose value is null.
        send(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
    }

    public static void sendState(int state) {
        send(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
    }

    public static void send(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        // sendBroadcast only queues delivery; idling runs the receivers registered on the main
        // thread before this returns.
        ShadowLooper.idleMainLooper();
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    public static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    public static int count(Activity activity, int listId) {
        return ((RecyclerView) activity.findViewById(listId)).getAdapter().getItemCount();
    }

    public static View row(Activity activity, int listId, int position) {
        // Idling lets the RecyclerView lay out pending adapter changes; a position with no
        // laid-out holder gives null, and the itemView access then throws.
        ShadowLooper.idleMainLooper();
        return ((RecyclerView) activity.findViewById(listId)).findViewHolderForAdapterPosition(position).itemView;
    }

    /** Enters name in a rename dialog and presses OK: the toast is shown and the dialog stays. */
    public static void assertRejected(Dialog dialog, String name, int toast) {
        ((EditText) dialog.findViewById(R.id.wifi_conn_pwd)).setText(name);
        dialog.findViewById(R.id.tv_delete_ok).performClick();
        assertTrue(ShadowToast.showedToast(dialog.getContext().getString(toast)));
        assertTrue(dialog.isShowing());
    }
}
