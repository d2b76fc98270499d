/*
 * Declares the Bluetooth controls the module exposes: power, pairing, discoverability and name,
 * plus onStart/onStop, between which events reach the callback set with setCallback.
 */
package com.fenrorex.bluetooth.contract

import android.bluetooth.BluetoothDevice

interface IBluetooth {

    fun isOpen(): Boolean

    fun open()

    fun close(): Boolean

    fun setCallback(callback: IBluetoothCallback)

    fun getBondedDevices(): List<BluetoothDevice>

    fun createBond(device: BluetoothDevice)

    fun removeBond(device: BluetoothDevice): Boolean

    fun onStart()

    fun onStop()

    fun setDiscoverable(timeout: Int)

    fun closeDiscoverable()

    var blueName: String

    fun isOpenDetect(): Boolean
}
