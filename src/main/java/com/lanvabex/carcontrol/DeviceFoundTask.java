/*
 * Handles one scan result on the UI thread. If the address is already known, only its signal
 * strength is updated. A new device is wrapped and its raw scan record is logged as hex. If the
 * activity's advertisement check matches, the device is added, the scan is stopped and a
 * connection is started. A new device that fails the check is never passed to addDevice.
 */
package com.lanvabex.carcontrol;

import android.bluetooth.BluetoothDevice;

class DeviceFoundTask implements Runnable {

    DeviceFoundTask(LeScanListener leScanListener, BluetoothDevice foundDevice, int foundRssi, byte foundScanRecord[]) {
        this.outer  = leScanListener;
    	device   = foundDevice;
        rssi     = foundRssi;
        scanRecord = foundScanRecord;            		
    }

    public void run() {
        if (outer.activity.containsDevice(device.getAddress())) {
            ScannedDevice knownDevice = outer.activity.findDevice(device);
            knownDevice.setRssi(rssi);
        } 
        else 
        {
            ScannedDevice scannedDevice = outer.activity.createDevice(device, rssi);
            Logger.logEvent("scanRecord = ");
            String scanRecordHex = "";
            // One "0x%02x " entry per byte; a negative byte such as -1 prints as 0xff, because the
            // formatter shows the unsigned form for %x.
            for (int index = 0; index < scanRecord.length; index++)
            scanRecordHex += String.format("0x%02x ", scanRecord[index]);
                
            Logger.logEvent(scanRecordHex);
            Logger.logEvent("\n==========\n");
            if(outer.activity.matchesCarAdvertisement(scanRecord))
            {
                // The device is added first, then the scan stops, and only then does the
                // connection start.
                outer.activity.addDevice(scannedDevice);    
            	outer.activity.stopScan();
            	outer.activity.connectDevice(scannedDevice);    
                Logger.logEvent("Device support Orbitel Service===========");
                Logger.logEvent("BtAdd = " + scannedDevice.getDevice().getAddress());
            }
            else
            {
                Logger.logEvent("Orbitel Service not supported");
            }
        }
    }
    
    final LeScanListener outer;

    private final BluetoothDevice device;
    
    private final int             rssi;

    private final byte[]          scanRecord;
}
