package com.pelvivel.ywtsmartlock.interfacepacket;

import com.pelvivel.ywtsmartlock.model.HYBluetoothDevice;

import java.util.ArrayList;

public interface HYBluetoothManagerCallback {
    /**
     * found devices changed
     * @param devices device array
     */
    void scanDeviceChange(ArrayList<HYBluetoothDevice> devices);

    /**
     * bluetooth connect state change
     */
    void bluetoothConnectedStateChange(boolean bconnected);

    /**
     * bluetooth name
     */
    void bluetoothNameChange(String name);

    /**
     * certification starts
     */
    void startCertification();
}
