/*
 * Wraps one scanned Bluetooth device with its signal strength so scan results can be deduplicated
 * by address in hash-based collections and ordered for a device list.
 */
package com.pelvivel.ywtsmartlock.model;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;

/**
 * A lock found by a scan. Equal when the address is the same; sorts strongest signal first.
 */
public class HYBluetoothDevice implements Comparable<HYBluetoothDevice> {

    private final BluetoothDevice bluetoothDevice;
    private final int rssi;

    public HYBluetoothDevice(BluetoothDevice bluetoothDevice, int rssi, ScanResult scanResult) {
        this.bluetoothDevice = bluetoothDevice;
        this.rssi = rssi;
    }

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }

    /**
     * The other's RSSI is passed first, which reverses the natural order: for this at -40 and
     * other at -70, Integer.compare(-70, -40) is -1, so the -40 device sorts ahead.
     */
    @Override
    public int compareTo(HYBluetoothDevice other) {
        return Integer.compare(other.rssi, rssi);
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return bluetoothDevice.getAddress().equals(((HYBluetoothDevice) o).bluetoothDevice.getAddress());
    }

    @Override
    public int hashCode() {
        return bluetoothDevice.getAddress().hashCode();
    }
}
