/*
 * Tests the paired-device screen, which shows a stored alias or else the device name and renames
 * through a dialog that writes to MacthDBHelper. When pairing is cancelled, it returns the device
 * as its result. The device arrives under the BLEDEVICE extra. Aliases persist between activity
 * instances through the database, which is reset before each test.
 */
package com.fenrorex.bluetooth.activity;

import static android.bluetooth.BluetoothDevice.BOND_BONDED;
import static com.fenrorex.bluetooth.BleTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.widget.EditText;

import com.fenrorex.bluetooth.R;
import com.fenrorex.bluetooth.db.MacthDBHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MatchesBleDeviceActivityTest {
    private static final String MAC = "00:11:22:33:44:77";
    /**
     * A fresh instance per test, bonded and named Headset, that is passed to every screen this
     * class starts.
     */
    private final BluetoothDevice device = device(MAC, "Headset", BOND_BONDED);

    /** Each test is a new process to the app: the helper of an earlier test's application goes. */
    @Before
    public void freshDatabase() throws ReflectiveOperationException {
        Field instance = MacthDBHelper.class.getDeclaredField("sInstance");
        // The field is private, so its access has to be opened before it can be cleared.
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private MatchesBleDeviceActivity start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MatchesBleDeviceActivity.class)
                .putExtra("BLEDEVICE", device);
        return Robolectric.buildActivity(MatchesBleDeviceActivity.class, intent).setup().get();
    }

    private static Dialog openRename(Activity activity) {
        activity.findViewById(R.id.ll_device_rename).performClick();
        return ShadowDialog.getLatestDialog();
    }

    private static void rename(Activity activity, String name) {
        Dialog dialog = openRename(activity);
        ((EditText) dialog.findViewById(R.id.wifi_conn_pwd)).setText(name);
        dialog.findViewById(R.id.tv_delete_ok).performClick();
        // A closed dialog means the name was accepted and stored.
        assertFalse(dialog.isShowing());
    }

    private static String alias() {
        // Throws when no alias row exists, so it is called only after a successful rename.
        return MacthDBHelper.getInstance(RuntimeEnvironment.getApplication()).getMatchBTEntity(MAC).getName();
    }

    @Test
    public void showsStoredAliasElseDeviceName() {
        assertEquals("Headset", text(start(), R.id.tv_device_name));
        // Each start() creates a new activity; the alias written by one is read by the next
        // through the database.
        rename(start(), "Car");
        assertEquals("Car", text(start(), R.id.tv_device_name));
    }

    @Test
    public void renameIsStoredAndShownOnSettingsScreen() {
        BluetoothAdapter.getDefaultAdapter().enable();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(device));
        ActivityController<MainSettingBleActivity> settings =
                Robolectric.buildActivity(MainSettingBleActivity.class).setup();
        assertEquals("Headset", text(row(settings.get(), R.id.recycle_bind, 0), R.id.tv_name));
        // Pausing and stopping the settings screen puts it behind the device screen; restarting it
        // must rebind the paired row, whose name is read from the database.
        settings.pause().stop();

        MatchesBleDeviceActivity activity = start();
        // With no alias yet, the rename dialog is prefilled with the device's own name.
        assertEquals("Headset", ((EditText) openRename(activity).findViewById(R.id.wifi_conn_pwd)).getText().toString());
        rename(activity, "Car");
        assertEquals("Car", text(activity, R.id.tv_device_name));
        assertEquals("Car", alias());

        settings.restart().start().resume();
        assertEquals("Car", text(row(settings.get(), R.id.recycle_bind, 0), R.id.tv_name));
    }

    @Test
    public void renameRejectsEmptyOrLongNamesAndUpdatesStoredAlias() {
        MatchesBleDeviceActivity activity = start();
        Dialog dialog = openRename(activity);
        // This screen's empty-name message is bt_name_null, not the settings screen's
        // bt_name_empty.
        assertRejected(dialog, "", R.string.bt_name_null);
        assertRejected(dialog, "x".repeat(31), R.string.bt_name_toolength);
        assertEquals("Headset", text(activity, R.id.tv_device_name));

        rename(activity, "Car");
        // The second rename must replace the existing row, which insert alone would not do, so Van
        // replaces Car.
        rename(activity, "Van");
        assertEquals("Van", alias());
    }

    @Test
    public void renameOfUnnamedDeviceOpensEmpty() {
        shadowOf(device).setName(null);
        // A device with no name opens the dialog with an empty field.
        assertEquals("", ((EditText) openRename(start()).findViewById(R.id.wifi_conn_pwd)).getText().toString());
    }

    @Test
    public void cancelPairingReturnsTheDevice() {
        MatchesBleDeviceActivity activity = start();
        activity.findViewById(R.id.tv_cancle_matches).performClick();
        // Cancel pairing sends RESULT_OK with the device and finishes; the settings screen treats
        // that result as a request to unpair.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(device, shadowOf(activity).getResultIntent().getParcelableExtra("BLEDEVICE"));
        assertTrue(activity.isFinishing());
    }
}
