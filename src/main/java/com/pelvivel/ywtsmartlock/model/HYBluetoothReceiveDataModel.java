/*
 * Wraps one received byte packet and caches its third byte as the packet type when the data is
 * set.
 */
package com.pelvivel.ywtsmartlock.model;

public class HYBluetoothReceiveDataModel {
    private byte[] data;
    private byte receiveType;

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
        // The packet must hold at least three bytes. A shorter array throws
        // ArrayIndexOutOfBoundsException, and null throws NullPointerException.
        this.receiveType = data[2];
    }

    public byte getReceiveType() {
        return receiveType;
    }
}
