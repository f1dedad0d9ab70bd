/*
 * Translates broadcast intents into calls on the ControlActivity it was built with: adapter state
 * changes, GATT connect and disconnect events, service discovery results, and characteristic
 * notify, read and write results. Each branch reads the intent's status, address, UUID or data
 * extras and forwards them to the activity. Loss of connection in several branches calls
 * onDisconnected, and the adapter turning off or a GATT disconnect also finishes the activity. A
 * successful connect stores the device address in the shared AppState.
 */
package com.lanvabex.carcontrol;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

class BleEventReceiver extends BroadcastReceiver {
	final ControlActivity activity;

	BleEventReceiver(ControlActivity argActivity) {
		activity = argActivity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if(BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
			// The new adapter state is read from the activity's adapter, not from the intent's
			// extras.
			switch(activity.bluetoothAdapter.getState()) {
			case BluetoothAdapter.STATE_OFF:
				activity.onDisconnected();
				activity.finish();
				break;
			case BluetoothAdapter.STATE_ON:
				//:Do not need to do anything
				break;
			default:
				Logger.logDebug("Action STATE CHANGED not processed ");
				break;
			}
		}else if("awv.android.ble.common.ACTION_GATT_CONNECTED".equals(action)) {
			// A missing status extra defaults to failure here, so a connect broadcast without one
			// is logged as failed; the later branches default to success instead.
			int status = intent.getIntExtra("awv.android.ble.common.EXTRA_STATUS",
				BluetoothGatt.GATT_FAILURE);
			if(status == BluetoothGatt.GATT_SUCCESS) {
				Logger.logDebug("BLE connected");
				AppState.INSTANCE.carAddress = intent.getStringExtra("awv.android.ble.common.EXTRA_ADDRESS");
				activity.onConnected();
			} else {
				Logger.logDebug("Connect failed. Status: " + status);
			}
		}else if ("awv.android.ble.common.ACTION_GATT_DISCONNECTED".equals(action)) {
			int status = intent.getIntExtra("awv.android.ble.common.EXTRA_STATUS",
				BluetoothGatt.GATT_FAILURE);
			// A disconnect while a connect attempt is still running is reported as a failed
			// connection: the connect thread is interrupted and an alert names the device.
			if(activity.running) {
				activity.connectThread.interrupt();
				activity.running = false;
				activity.showAlert(String.format("Connecting to %s Failed!!!",
					activity.name));
			}
			// Any GATT disconnect ends the activity, whatever its status; the status only picks
			// the log message.
			activity.onDisconnected();
			activity.finish();
			if(status == BluetoothGatt.GATT_SUCCESS) {
				Logger.logDebug("BLE disconnected success");
			} else {
				Logger.logDebug("BLE disconnected fail");
			}
			Logger.logDebug("BLE disconnected");
		}else if ("awv.android.ble.common.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
			int status = intent.getIntExtra("awv.android.ble.common.EXTRA_STATUS",
				BluetoothGatt.GATT_SUCCESS);
			if(status == BluetoothGatt.GATT_SUCCESS) {
				activity.findAwvService();
			} else {
				Toast.makeText(activity.getApplication(), "Service discovery failed", Toast.LENGTH_LONG).show();
			}
		}else if(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED.equals(action)){
			Logger.logDebug("Connect state changed!!!!");
		}else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			Logger.logDebug("ControlActivity: " + device.getAddress() + " disconnected ");
			// An ACL disconnect calls onDisconnected but, unlike the GATT disconnect, leaves the
			// activity open.
			activity.onDisconnected();
		}else if ("awv.android.ble.common.ACTION_DATA_NOTIFY".equals(action)) {
			byte[] value = intent.getByteArrayExtra("awv.android.ble.common.EXTRA_DATA");
			String uuid = intent.getStringExtra("awv.android.ble.common.EXTRA_UUID");
			activity.onCharacteristicNotify(uuid, value);
		}else if ("awv.android.ble.common.ACTION_DATA_WRITE".equals(action)) {
			int status = intent.getIntExtra("awv.android.ble.common.EXTRA_STATUS",
				BluetoothGatt.GATT_SUCCESS);
			String uuid = intent.getStringExtra("awv.android.ble.common.EXTRA_UUID");
			activity.onCharacteristicWrite(uuid, status);
		}else if ("awv.android.ble.common.ACTION_DATA_READ".equals(action)) {
			int status = intent.getIntExtra("awv.android.ble.common.EXTRA_STATUS",
				BluetoothGatt.GATT_SUCCESS);
			String uuid = intent.getStringExtra("awv.android.ble.common.EXTRA_UUID");
			byte[] value = intent.getByteArrayExtra("awv.android.ble.common.EXTRA_DATA");
			activity.onCharacteristicRead(uuid, value, status);
		} else {
			Logger.logDebug("Unknown action: " + action);
		}
	}
}
