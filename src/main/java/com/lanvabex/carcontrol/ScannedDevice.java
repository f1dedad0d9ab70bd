package com.lanvabex.carcontrol;

import android.bluetooth.BluetoothDevice;

/**
 * Pairs a device with its latest RSSI. setRssi overwrites it when the same address is seen again.
 */
public class ScannedDevice
{

    public ScannedDevice(BluetoothDevice bluetoothdevice, int i)
    {
        device = bluetoothdevice;
        rssi   = i;
    }

    public BluetoothDevice getDevice()
    {
        return device;
    }

    public void setRssi(int i)
    {
        rssi = i;
    }

    private BluetoothDevice device;
    private int rssi;
}
