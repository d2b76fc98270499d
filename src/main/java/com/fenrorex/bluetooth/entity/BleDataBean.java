/*
 * Pairs a Bluetooth device with two caller-defined integers, a flag and a state.
 */
package com.fenrorex.bluetooth.entity;

import android.bluetooth.BluetoothDevice;

public class BleDataBean {
    private int flag;
    private BluetoothDevice bleDevice;
    private int state;

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    /**
     * State is left at 0 until setState is called.
     */
    public BleDataBean(int flag, BluetoothDevice bleDevice) {
        this.flag = flag;
        this.bleDevice = bleDevice;
    }

    public int getFlag() {
        return flag;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    public BluetoothDevice getBleDevice() {
        return bleDevice;
    }

    public void setBleDevice(BluetoothDevice bleDevice) {
        this.bleDevice = bleDevice;
    }

    /**
     * Queries the device's name and bond state, so bleDevice must be non-null when this runs; the
     * bond state is printed straight after the name, with no separator.
     */
    public String toString(){
        return "BleDataBean{" +
                "flag=" + flag +
                ", bleDevice=" + bleDevice.getName()+"bindState:"+bleDevice.getBondState()+
                '}';
    }
}
