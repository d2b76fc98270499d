/*
 * Drives the default BluetoothAdapter for the IBluetooth contract and turns adapter and device
 * broadcasts into IBluetoothCallback calls. Events flow only between onStart, which registers the
 * inner BlueReceiver, and onStop, which unregisters it, and go to the callback that setCallback
 * last stored. Pairing, unpairing and discoverability go through reflection, and their failures
 * are printed rather than thrown. open either restarts discovery or enables the adapter, after
 * which the STATE_ON broadcast fires onOpen and starts discovery.
 */
package com.fenrorex.bluetooth.impl

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import com.fenrorex.bluetooth.contract.IBluetooth
import com.fenrorex.bluetooth.contract.IBluetoothCallback
import com.fenrorex.logger.Logger

import java.lang.ref.WeakReference
import java.lang.reflect.Method

/**
 * The module's Bluetooth controls for code outside it.
 */
fun createBluetooth(context: Context): IBluetooth = BluetoothModel(context)

internal class BluetoothModel(val context: Context) : IBluetooth {

    // Registration and unregistration go through this reference, so once the context has been
    // collected both are skipped without error.
    private val mContextRef = WeakReference(context)

    private val mBlueAdapter: BluetoothAdapter = BluetoothAdapter.getDefaultAdapter()

    private var mBuleReceiver: BlueReceiver? = null
    // Stays null until setCallback runs; events received before then are dropped by the null-safe
    // calls.
    private var mCallback: IBluetoothCallback? = null

    // The filter covers exactly the five actions BlueReceiver handles.
    override fun onStart() {
        val actionFilter = IntentFilter()
        //搜索发现设备
        actionFilter.addAction(BluetoothDevice.ACTION_FOUND)
        //指定设备配对情况
        actionFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
        //蓝牙设备开始搜索
        actionFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED)
        //蓝牙设备停止搜索
        actionFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
        // 蓝牙设备状态改变
        actionFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED)

        // A new receiver is made on each call, so onStop only unregisters the one from the latest
        // onStart.
        mBuleReceiver = BlueReceiver()
        mContextRef.get()?.registerReceiver(mBuleReceiver, actionFilter)
    }

    // Does nothing if onStart never ran, since the receiver field is then null.
    override fun onStop() {
        mBuleReceiver?.let {
            mContextRef.get()?.unregisterReceiver(mBuleReceiver)
        }
    }

    override fun isOpen(): Boolean = mBlueAdapter.isEnabled

    // If the adapter is on, discovery restarts at once; otherwise enable() is called and the later
    // STATE_ON broadcast calls onOpen and startScan.
    override fun open() {
        val isAvailable = mBlueAdapter.isEnabled
        if (isAvailable) {
            //如果蓝牙服务可用就进行相应操作,比如搜索设备之类
            startScan()
        } else if (!isAvailable) {
            //蓝牙服务不可用就启动蓝牙
            mBlueAdapter.enable()
        }
    }

    override fun close(): Boolean {
        return mBlueAdapter.disable()
    }

    override fun setCallback(callback: IBluetoothCallback) {
        mCallback = callback
    }

    override fun getBondedDevices(): List<BluetoothDevice> = ArrayList(mBlueAdapter.bondedDevices)

    override fun createBond(device: BluetoothDevice) {
        // Stops discovery even when the device turns out to be bonded already.
        mBlueAdapter.cancelDiscovery()
        val remoteDevice = mBlueAdapter.getRemoteDevice(device.address)
        // Pairing starts only from BOND_NONE; a device already bonding or bonded is just logged.
        if (remoteDevice.bondState == BluetoothDevice.BOND_NONE) {
            Logger.i("bluetooth createBond start bond")
            try {
                // createBond is looked up by name through reflection; any failure is logged and
                // printed, not rethrown, and progress comes back through
                // ACTION_BOND_STATE_CHANGED.
                val creMethod = BluetoothDevice::class.java.getMethod("createBond");
                creMethod.invoke(remoteDevice)
            } catch (e: Exception) {
                Logger.i("bluetooth createBond bond failed")
                e.printStackTrace()
            }

        } else {
            Logger.d("bluetooth createBond remote device is bonded")
        }
    }

    // Returns false when the lookup, the invocation or the cast to Boolean throws; otherwise the
    // value the reflected removeBond returns.
    override fun removeBond(device: BluetoothDevice): Boolean {
        var returnValue = false
        try {
            val remoteDevice = mBlueAdapter.getRemoteDevice(device.address)
            val removeBondMethod = BluetoothDevice::class.java.getMethod("removeBond");
            returnValue = removeBondMethod.invoke(remoteDevice) as Boolean
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return returnValue
    }


    // timeout goes to setDiscoverableTimeout and as the second argument of setScanMode; for
    // example, setDiscoverable(120) passes 120 to each call, with any failure printed.
    override fun setDiscoverable(timeout: Int) {
        try {
            val setDiscoverableTimeoutMethod: Method = BluetoothAdapter::class.java.getMethod(
                    "setDiscoverableTimeout", Integer.TYPE)
            setDiscoverableTimeoutMethod.isAccessible = true
            val setScanModeMethod: Method = BluetoothAdapter::class.java.getMethod(
                    "setScanMode", Integer.TYPE, Integer.TYPE)
            setScanModeMethod.isAccessible = true
            setDiscoverableTimeoutMethod.invoke(mBlueAdapter, timeout)
            setScanModeMethod.invoke(mBlueAdapter, BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE, timeout)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // Mirrors setDiscoverable but drops back to SCAN_MODE_CONNECTABLE, so the device stays
    // connectable while no longer discoverable.
    override fun closeDiscoverable() {
        try {
            val setDiscoverableTimeoutMethod: Method = BluetoothAdapter::class.java.getMethod(
                    "setDiscoverableTimeout", Integer.TYPE)
            setDiscoverableTimeoutMethod.isAccessible = true
            val setScanModeMethod: Method = BluetoothAdapter::class.java.getMethod(
                    "setScanMode", Integer.TYPE, Integer.TYPE)
            setScanModeMethod.isAccessible = true
            setDiscoverableTimeoutMethod.invoke(mBlueAdapter, 1)
            setScanModeMethod.invoke(mBlueAdapter, BluetoothAdapter.SCAN_MODE_CONNECTABLE, 1)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // True only in SCAN_MODE_CONNECTABLE_DISCOVERABLE, so after closeDiscoverable succeeds it
    // returns false.
    override fun isOpenDetect(): Boolean = mBlueAdapter.scanMode == BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE

    override var blueName: String
        get() = mBlueAdapter.name
        set(name) {
            mBlueAdapter.name = name
        }

    // Cancels a running discovery before starting, so each call restarts the scan from the
    // beginning.
    private fun startScan() {
        if (mBlueAdapter.isDiscovering) {
            mBlueAdapter.cancelDiscovery()
        }

        mBlueAdapter.startDiscovery()

    }

    /**
     * 蓝牙广播接收器
     */
    inner class BlueReceiver : BroadcastReceiver() {

        /**
         * Each broadcast maps to at most one callback method; actions not listed in the when are
         * only logged.
         */
        override fun onReceive(context: Context?, intent: Intent?) {
            val action = intent?.action
            val bleDevice = intent?.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
            Logger.i("[Debug] bluetooth receiver broadcast action $action")
            when (action) {
                BluetoothAdapter.ACTION_STATE_CHANGED -> {
                    //蓝牙设备状态改变
                    Logger.d("[Debug] bluetooth receiver broadcast state changed")
                    // Defaults to 0 when the extra is missing; only STATE_ON and STATE_OFF act, so
                    // transitional states fire nothing.
                    val blueState = intent!!.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0)
                    if (blueState == BluetoothAdapter.STATE_ON) {
                        mCallback?.onOpen()
                        startScan()
                    } else if (blueState == BluetoothAdapter.STATE_OFF) {
                        mCallback?.onClose()
                    }
                }
                BluetoothAdapter.ACTION_DISCOVERY_STARTED -> {
                    Logger.d("[Debug] bluetooth receiver broadcast start discovery")
                    mCallback?.onStartDiscovery()
                }
                BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> {
                    Logger.d("[Debug] bluetooth receiver broadcast finish discovery")
                    mCallback?.onFinishDiscovery()
                }
                BluetoothDevice.ACTION_FOUND -> {
                    Logger.d("[Debug] bluetooth receiver broadcast found device name: ${bleDevice?.name},address: ${bleDevice?.address}")
                    // A found broadcast without a device is logged but not passed on.
                    bleDevice?.let { mCallback?.onFoundDevice(bleDevice) }
                }
                BluetoothDevice.ACTION_BOND_STATE_CHANGED -> {
                    //蓝牙设备配对状态改变
                    Logger.d("[Debug] bluetooth receiver broadcast bond state changed")
                    // Any bond change stops a running discovery, whichever device it concerns.
                    if (mBlueAdapter.isDiscovering) {
                        mBlueAdapter.cancelDiscovery()
                    }

                    // Reads the device's current bondState instead of the broadcast's state extra;
                    // a null device skips all three callbacks, so the !! below only runs when
                    // bleDevice is set.
                    bleDevice?.bondState?.let {
                        if (it == BluetoothDevice.BOND_BONDING) {
                            Logger.d("[Debug] bluetooth receiver broadcast bonding")
                            mCallback?.onDeviceBonding(bleDevice!!)
                        } else if (it == BluetoothDevice.BOND_BONDED) {
                            Logger.d("[Debug] bluetooth receiver broadcast bonded")
                            mCallback?.onDeviceBonded(bleDevice!!)
                        } else if (it == BluetoothDevice.BOND_NONE) {
                            Logger.d("[Debug] bluetooth receiver broadcast bond none")
                            mCallback?.onDeviceBondNone(bleDevice!!)
                        }
                    }
                }
            }
        }

    }
}
