/*
 * Scan callback that passes each result (device, signal strength and raw scan record) to a
 * DeviceFoundTask on the start activity's UI thread. This way the device list is only touched from
 * that thread.
 */
package com.lanvabex.carcontrol;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

class LeScanListener
    implements BluetoothAdapter.LeScanCallback
{

        LeScanListener(StartAnimActivity argActivity) {
			activity = argActivity;
		}

		public void onLeScan(BluetoothDevice device, int rssi, byte scanRecord[]) {            
		     activity.runOnUiThread(new DeviceFoundTask(this, device, rssi, scanRecord));
		}    

        final StartAnimActivity activity;
}
