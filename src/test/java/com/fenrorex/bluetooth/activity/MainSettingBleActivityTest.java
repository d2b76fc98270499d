/*
 * Drives the Bluetooth settings screen under Robolectric against the shadowed default adapter. It
 * covers the on/off and discoverable switches, renaming this device, searching, pairing a found
 * device, and unpairing a paired one through the result of the device screen. Most tests enable
 * the adapter before start() because the screen reads the adapter's state and bonded devices while
 * it is created. Broadcasts then stand for the system's later state changes.
 */
package com.fenrorex.bluetooth.activity;

import static android.bluetooth.BluetoothDevice.BOND_BONDED;
import static android.bluetooth.BluetoothDevice.BOND_BONDING;
import static android.bluetooth.BluetoothDevice.BOND_NONE;
import static com.fenrorex.bluetooth.BleTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.fenrorex.bluetooth.R;
import com.fenrorex.bluetooth.db.MacthDBHelper;
import com.fenrorex.bluetooth.entity.MatchBTEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MainSettingBleActivityTest {
    /**
     * One address used for the paired and found devices, so equality checks still hold across
     * re-created device instances.
     */
    private static final String MAC = "00:11:22:33:44:55";
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    private MainSettingBleActivity start() {
        // setup() runs create, start, post-create and resume and makes the screen visible, so the
        // screen has done its first read of the adapter.
        return Robolectric.buildActivity(MainSettingBleActivity.class).setup().get();
    }

    private static boolean checked(Activity activity, int id) {
        return ((CheckBox) activity.findViewById(id)).isChecked();
    }

    private static int visibility(Activity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    private static int nameColor(Activity activity) {
        return ((TextView) activity.findViewById(R.id.tv_device_name)).getCurrentTextColor();
    }

    private BluetoothDevice paired() {
        BluetoothDevice device = device(MAC, "Headset", BOND_BONDED);
        // Makes the device the adapter's only bonded device, which is what fills the paired list.
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        return device;
    }

    @Test
    public void opensWithAdapterStateNameAndPairedList() {
        adapter.setName("Phone");
        MainSettingBleActivity off = start();
        assertFalse(checked(off, R.id.cb_ble_toggle));
        assertEquals(View.GONE, visibility(off, R.id.linear_normal_title));
        assertEquals(off.getColor(R.color.lang_select_item_second_name_color), nameColor(off));
        // With the adapter off, the screen starts no scan.
        assertFalse(adapter.isDiscovering());

        // Enabling before the second start() lets that screen see Bluetooth on at creation, when
        // it also starts a scan.
        adapter.enable();
        paired();
        MainSettingBleActivity on = start();
        assertEquals("Bluetooth", text(on, R.id.tv_title));
        assertTrue(checked(on, R.id.cb_ble_toggle));
        assertFalse(checked(on, R.id.cb_dispark_detection_toggle));
        assertEquals("Phone", text(on, R.id.tv_device_name));
        assertEquals(on.getColor(R.color.lang_select_item_name_color), nameColor(on));
        assertEquals("Headset", text(row(on, R.id.recycle_bind, 0), R.id.tv_name));
        assertTrue(adapter.isDiscovering());
    }

    @Test
    public void bluetoothSwitchTurnsAdapterOnAndOff() {
        MainSettingBleActivity activity = start();
        activity.findViewById(R.id.cb_ble_toggle).performClick();
        // The click enables the adapter; the test then sends the STATE_ON broadcast that the
        // system would send before it checks the scan and the discoverable switch.
        assertTrue(adapter.isEnabled());
        sendState(BluetoothAdapter.STATE_ON);
        assertTrue(adapter.isDiscovering());
        assertTrue(checked(activity, R.id.cb_dispark_detection_toggle));
        send(BluetoothDevice.ACTION_FOUND, device(MAC, "Speaker", BOND_NONE));
        assertEquals(1, count(activity, R.id.rc_content));

        // Turning off clears and hides the found list, hides both headers and greys the name,
        // without waiting for a STATE_OFF broadcast.
        activity.findViewById(R.id.cb_ble_toggle).performClick();
        assertFalse(adapter.isEnabled());
        assertFalse(checked(activity, R.id.cb_dispark_detection_toggle));
        assertEquals(0, count(activity, R.id.rc_content));
        assertEquals(View.GONE, visibility(activity, R.id.rc_content));
        assertEquals(View.GONE, visibility(activity, R.id.linear_normal_title));
        assertEquals(View.GONE, visibility(activity, R.id.linear_bind_title));
        assertEquals(activity.getColor(R.color.lang_select_item_second_name_color), nameColor(activity));
    }

    @Test
    @Config(sdk = 28)
    public void discoverableSwitchSetsScanMode() {
        MainSettingBleActivity activity = start();
        // Each click flips the scan mode: first to discoverable, then back to connectable only.
        activity.findViewById(R.id.cb_dispark_detection_toggle).performClick();
        assertEquals(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE, adapter.getScanMode());
        activity.findViewById(R.id.cb_dispark_detection_toggle).performClick();
        assertEquals(BluetoothAdapter.SCAN_MODE_CONNECTABLE, adapter.getScanMode());
    }

    @Test
    public void renamesThisDevice() {
        adapter.enable();
        adapter.setName("Phone");
        MainSettingBleActivity activity = start();
        activity.findViewById(R.id.ll_device_name).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText field = dialog.findViewById(R.id.wifi_conn_pwd);
        assertEquals("Phone", field.getText().toString());
        // The clear button empties the field but leaves the dialog open, so a new name can be
        // typed.
        dialog.findViewById(R.id.img_cancel).performClick();
        assertEquals("", field.getText().toString());
        field.setText("Desk");
        // OK writes the adapter name, refreshes the label and dismisses the dialog.
        dialog.findViewById(R.id.tv_delete_ok).performClick();
        assertEquals("Desk", adapter.getName());
        assertEquals("Desk", text(activity, R.id.tv_device_name));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void renameNeedsBluetoothOnAndRejectsEmptyOrLongNames() {
        adapter.setName("Phone");
        MainSettingBleActivity activity = start();
        activity.findViewById(R.id.ll_device_name).performClick();
        // With Bluetooth off, the name row opens no dialog, so the latest dialog is still none.
        assertNull(ShadowDialog.getLatestDialog());
        adapter.enable();
        activity.findViewById(R.id.ll_device_name).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // This screen uses bt_name_empty for an empty name; 31 characters are rejected as too
        // long, and the adapter keeps its old name.
        assertRejected(dialog, "", R.string.bt_name_empty);
        assertRejected(dialog, "x".repeat(31), R.string.bt_name_toolength);
        assertEquals("Phone", adapter.getName());
    }

    @Test
    public void searchShowsProgressAndListsUnbondedFoundDevices() {
        adapter.enable();
        MainSettingBleActivity activity = start();
        // The discovery broadcasts carry no device; they swap the search icon for the progress bar
        // and back.
        send(BluetoothAdapter.ACTION_DISCOVERY_STARTED, null);
        assertEquals(View.GONE, visibility(activity, R.id.iv_search_device));
        assertEquals(View.VISIBLE, visibility(activity, R.id.pb_progress));
        send(BluetoothDevice.ACTION_FOUND, device(MAC, "Speaker", BOND_NONE));
        // A second ACTION_FOUND for the same address adds no row, and a found device that is
        // already bonded is not listed, so one row remains.
        send(BluetoothDevice.ACTION_FOUND, device(MAC, "Speaker", BOND_NONE));
        send(BluetoothDevice.ACTION_FOUND, device("00:11:22:33:44:66", "Bonded", BOND_BONDED));
        assertEquals(1, count(activity, R.id.rc_content));
        assertEquals("Speaker", text(row(activity, R.id.rc_content, 0), R.id.tv_name));
        send(BluetoothAdapter.ACTION_DISCOVERY_FINISHED, null);
        assertEquals(View.VISIBLE, visibility(activity, R.id.iv_search_device));
        assertEquals(View.GONE, visibility(activity, R.id.pb_progress));

        // Both the search icon and its row start a new search: the found list is emptied and a
        // scan begins. Cancelling first makes isDiscovering prove that the click started the scan.
        // The device found at the end of each pass leaves a row for the next pass to clear.
        for (int id : new int[]{R.id.iv_search_device, R.id.ll_search_device}) {
            adapter.cancelDiscovery();
            activity.findViewById(id).performClick();
            assertEquals(0, count(activity, R.id.rc_content));
            assertTrue(adapter.isDiscovering());
            send(BluetoothDevice.ACTION_FOUND, device(MAC, "Speaker", BOND_NONE));
        }
    }

    @Test
    public void tappingFoundRowPairsItIntoPairedList() {
        adapter.enable();
        MainSettingBleActivity activity = start();
        BluetoothDevice device = device(MAC, "Speaker", BOND_NONE);
        // Lets the shadow's createBond succeed and move the device to bonded.
        shadowOf(device).setCreatedBond(true);
        send(BluetoothDevice.ACTION_FOUND, device);

        // The BONDING broadcast is stored on the row, which then reads Pairing….
        shadowOf(device).setBondState(BOND_BONDING);
        send(BluetoothDevice.ACTION_BOND_STATE_CHANGED, device);
        assertEquals("Pairing…", text(row(activity, R.id.rc_content, 0), R.id.tv_state));
        // The shadow goes back to none without a broadcast, so the row still says pairing; the tap
        // must not call createBond, which would have made the device bonded.
        shadowOf(device).setBondState(BOND_NONE);
        row(activity, R.id.rc_content, 0).performClick();
        assertEquals("a tap while pairing is ignored", BOND_NONE, device.getBondState());

        // Once the NONE broadcast has updated the row, the same tap pairs the device.
        send(BluetoothDevice.ACTION_BOND_STATE_CHANGED, device);
        assertEquals("Not paired", text(row(activity, R.id.rc_content, 0), R.id.tv_state));
        row(activity, R.id.rc_content, 0).performClick();
        assertEquals(BOND_BONDED, device.getBondState());
        // After the adapter reports the device as bonded, the BONDED broadcast moves it from the
        // found list into the paired list.
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        send(BluetoothDevice.ACTION_BOND_STATE_CHANGED, device);
        assertEquals(0, count(activity, R.id.rc_content));
        assertEquals("Speaker", text(row(activity, R.id.recycle_bind, 0), R.id.tv_name));
    }

    private Intent openPairedRow(MainSettingBleActivity activity) {
        // A paired row opens the device screen for a result under REQUEST_MATCHES_DEVICE_INFO; the
        // returned intent lets tests feed back a result for that request.
        row(activity, R.id.recycle_bind, 0).performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MainSettingBleActivity.REQUEST_MATCHES_DEVICE_INFO, started.requestCode);
        return started.intent;
    }

    @Test
    public void pairedRowOpensDeviceScreen() {
        adapter.enable();
        BluetoothDevice device = paired();
        Intent intent = openPairedRow(start());
        assertEquals(MatchesBleDeviceActivity.class.getName(), intent.getComponent().getClassName());
        // The device travels under the BLEDEVICE extra key.
        assertEquals(device, intent.getParcelableExtra("BLEDEVICE"));
    }

    @Test
    public void unpairResultRemovesBondAliasAndRow() {
        adapter.enable();
        BluetoothDevice device = paired();
        // setCreatedBond lets the shadow's removeBond succeed; failedUnpairShowsToastAndKeepsRow
        // omits it, and there the removal fails.
        shadowOf(device).setCreatedBond(true);
        MatchBTEntity alias = new MatchBTEntity();
        alias.setMac(MAC);
        alias.setName("Car");
        MacthDBHelper.getInstance(RuntimeEnvironment.getApplication()).insert(alias);
        MainSettingBleActivity activity = start();
        // A RESULT_OK carrying the device is the unpair request: the screen removes the bond,
        // deletes the stored alias and drops the row, and it hides the paired header once the list
        // is empty.
        shadowOf(activity).receiveResult(openPairedRow(activity), Activity.RESULT_OK,
                new Intent().putExtra("BLEDEVICE", device));
        assertEquals(BOND_NONE, device.getBondState());
        assertNull(MacthDBHelper.getInstance(activity).getMatchBTEntity(MAC));
        assertEquals(0, count(activity, R.id.recycle_bind));
        assertEquals(View.GONE, visibility(activity, R.id.linear_bind_title));
    }

    @Test
    public void failedUnpairShowsToastAndKeepsRow() {
        adapter.enable();
        BluetoothDevice device = paired();
        MainSettingBleActivity activity = start();
        shadowOf(activity).receiveResult(openPairedRow(activity), Activity.RESULT_OK,
                new Intent().putExtra("BLEDEVICE", device));
        // When removeBond fails, the screen shows unbind_bt_fail and keeps the paired row.
        assertEquals(activity.getString(R.string.unbind_bt_fail), ShadowToast.getTextOfLatestToast());
        assertEquals(1, count(activity, R.id.recycle_bind));
    }

    @Test
    public void backArrowAndBackKeyCloseTheScreen() {
        MainSettingBleActivity activity = start();
        activity.findViewById(R.id.linear_left).performClick();
        assertTrue(activity.isFinishing());

        activity = start();
        // Both key events are needed because Activity handles Back on key up only after it has
        // seen the matching key down.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }
}
