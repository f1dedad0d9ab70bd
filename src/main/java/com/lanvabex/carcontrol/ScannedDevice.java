/*
 * Pairs a scanned BluetoothDevice with its last reported signal strength. The device is set only
 * in the constructor, while setRssi overwrites the strength each time the device is seen again.
 */
package com.lanvabex.carcontrol;

import android.bluetooth.BluetoothDevice;

public class ScannedDevice
{

    public ScannedDevice(BluetoothDevice device, int rssi)
    {
        this.device = device;
        this.rssi   = rssi;
    }

    public BluetoothDevice getDevice()
    {
        return device;
    }

    public void setRssi(int rssi)
    {
        this.rssi = rssi;
    }

    private BluetoothDevice device;
    private int rssi;
}
