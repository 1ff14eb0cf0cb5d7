/*
 * Holds one outgoing packet with its type plus bookkeeping for the sender: an extra string
 * argument, a success flag, a send counter and a second byte array. These are plain fields with no
 * logic, and arrays are stored by reference.
 */
package com.pelvivel.ywtsmartlock.model;

public class HYBluetoothSendDataModel {

    private byte[] data;
    private byte sendType;
    private String sendArg1;
    private boolean sendSuccess;
    /**
     * Starts at 0, and sendSuccess starts false, until a caller sets them.
     */
    private int sendCount;
    private byte[] sendData;

    public byte[] getData() {
        return data;
    }

    /**
     * Data and type are set together so they stay in step; sendData is a separate field and is not
     * touched here.
     */
    public void setData(byte[] data, byte sendType) {
        this.data = data;
        this.sendType = sendType;
    }

    public byte getSendType() {
        return sendType;
    }

    public String getSendArg1() {
        return sendArg1;
    }

    public void setSendArg1(String sendArg1) {
        this.sendArg1 = sendArg1;
    }

    public boolean isSendSuccess() {
        return sendSuccess;
    }

    public void setSendSuccess(final boolean sendSuccess) {
        this.sendSuccess = sendSuccess;
    }

    public int getSendCount() {
        return sendCount;
    }

    public void setSendCount(final int sendCount) {
        this.sendCount = sendCount;
    }

    public byte[] getSendData() {
        return sendData;
    }

    public void setSendData(final byte[] sendData) {
        this.sendData = sendData;
    }
}
