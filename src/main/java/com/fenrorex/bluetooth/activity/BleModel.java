/*
 * Model side of BleContract, whose onDestroy does nothing.
 */
package com.fenrorex.bluetooth.activity;

/**
 * The settings screen keeps its state in BlePersenter, so the model holds nothing to release.
 */
public class BleModel implements BleContract.IBleModle {

    @Override
    public void onDestroy() {
    }
}
