/*
 * Tests the Bluetooth model made by createBluetooth: its direct calls on the shadowed adapter, and
 * how its receiver turns adapter and device broadcasts into IBluetoothCallback calls between
 * onStart and onStop. A dynamic proxy implements the callback and records the name of each called
 * method in order, so each test compares that list.
 */
package com.fenrorex.bluetooth.impl;

import static android.bluetooth.BluetoothDevice.BOND_BONDED;
import static android.bluetooth.BluetoothDevice.BOND_BONDING;
import static android.bluetooth.BluetoothDevice.BOND_NONE;
import static com.fenrorex.bluetooth.BleTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import com.fenrorex.bluetooth.contract.IBluetooth;
import com.fenrorex.bluetooth.contract.IBluetoothCallback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BluetoothModelTest {
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private final BluetoothDevice device = device("00:11:22:33:44:88", "Speaker", BOND_NONE);
    private final List<String> events = new ArrayList<>();
    private IBluetooth model;

    @Before
    public void startModel() {
        model = BluetoothModelKt.createBluetooth(RuntimeEnvironment.getApplication());
        model.setCallback((IBluetoothCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{IBluetoothCallback.class}, (proxy, method, args) -> {
                    events.add(method.getName());
                    return null;
                }));
        // Started last, once the recorder is in place, so every broadcast in a test is reported to
        // it.
        model.onStart();
    }

    @Test
    public void controlsTheAdapterAndReportsItsBroadcasts() {
        // open() on a disabled adapter only enables it; a second call, with the adapter on, starts
        // the scan.
        model.open();
        assertTrue(model.isOpen());
        assertFalse(adapter.isDiscovering());
        model.open();
        assertTrue(adapter.isDiscovering());
        model.setBlueName("Phone");
        assertEquals("Phone", model.getBlueName());
        shadowOf(device).setCreatedBond(true);
        // With setCreatedBond, the shadow's createBond succeeds and marks the device bonded.
        model.createBond(device);
        assertEquals(BOND_BONDED, device.getBondState());
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        assertEquals(Collections.singletonList(device), model.getBondedDevices());
        assertTrue(model.removeBond(device));
        assertEquals(BOND_NONE, device.getBondState());

        // The direct calls above record nothing; the recorded events start with the broadcasts
        // below, in order.
        send(BluetoothAdapter.ACTION_DISCOVERY_STARTED, null);
        send(BluetoothAdapter.ACTION_DISCOVERY_FINISHED, null);
        send(BluetoothDevice.ACTION_FOUND, device);
        shadowOf(device).setBondState(BOND_BONDING);
        send(BluetoothDevice.ACTION_BOND_STATE_CHANGED, device);
        // close() returns true and turns the adapter off; the final onClose has been recorded by
        // the time the STATE_OFF broadcast is delivered.
        assertTrue(model.close());
        assertFalse(model.isOpen());
        sendState(BluetoothAdapter.STATE_OFF);
        assertEquals(List.of("onStartDiscovery", "onFinishDiscovery", "onFoundDevice", "onDeviceBonding", "onClose"), events);
    }

    @Test
    public void receiverFollowsAdapterAndBondStatesUntilOnStop() {
        adapter.enable();
        // STATE_ON makes the model start a scan and report onOpen.
        sendState(BluetoothAdapter.STATE_ON);
        assertTrue(adapter.isDiscovering());
        // A state change with no EXTRA_STATE reports nothing.
        send(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
        // A BONDED change reports onDeviceBonded and cancels the running scan.
        shadowOf(device).setBondState(BOND_BONDED);
        send(BluetoothDevice.ACTION_BOND_STATE_CHANGED, device);
        assertFalse("a bond change stops the scan", adapter.isDiscovering());
        shadowOf(device).setBondState(BOND_NONE);
        send(BluetoothDevice.ACTION_BOND_STATE_CHANGED, device);
        assertEquals(List.of("onOpen", "onDeviceBonded", "onDeviceBondNone"), events);

        // After onStop the receiver is gone, so the STATE_OFF below adds no event.
        model.onStop();
        sendState(BluetoothAdapter.STATE_OFF);
        assertEquals(3, events.size());
    }

    @Test
    @Config(sdk = 28)
    public void discoverableModeIsSetAndClosed() {
        // setDiscoverable switches the adapter to discoverable and isOpenDetect reports it;
        // closeDiscoverable returns the adapter to connectable only.
        model.setDiscoverable(300);
        assertTrue(model.isOpenDetect());
        assertEquals(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE, adapter.getScanMode());
        model.closeDiscoverable();
        assertFalse(model.isOpenDetect());
        assertEquals(BluetoothAdapter.SCAN_MODE_CONNECTABLE, adapter.getScanMode());
    }
}
