/*
 * Receives adapter and device events: Bluetooth turning on or off, discovery start and end, each
 * found device, and per-device pairing progress.
 */
package com.fenrorex.bluetooth.contract

import android.bluetooth.BluetoothDevice

interface IBluetoothCallback {

    fun onOpen()

    fun onClose()

    fun onStartDiscovery()

    fun onFinishDiscovery()

    fun onFoundDevice(device: BluetoothDevice)

    fun onDeviceBonding(device: BluetoothDevice)

    fun onDeviceBonded(device: BluetoothDevice)

    fun onDeviceBondNone(device: BluetoothDevice)
}
