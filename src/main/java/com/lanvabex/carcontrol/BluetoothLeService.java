/*
 * Keeps a single GATT link to the car in a static field and turns each GATT callback into a
 * broadcast whose action and extra names all start with PREFIX. initialize must run before
 * connect; otherwise the adapter is null and connect returns false. connect closes any earlier
 * gatt before opening a new one, so at most one link is open. connectedAddress changes only in the
 * connection-state callback and in close. Reads and writes copy the static gatt into a local
 * first, so a close on another thread between the check and the call cannot cause a
 * NullPointerException.
 */
package com.lanvabex.carcontrol;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * Holds the GATT link to the car. Every GATT event is sent on as a broadcast with the
 * awv.android.ble.common actions and extras that BluetoothStateReceiver and BleEventReceiver read.
 */
public class BluetoothLeService extends Service {

	private static final String PREFIX = "awv.android.ble.common.";

	/**
	 * Set only by initialize, so it stays null until the service has been initialized.
	 */
	private static BluetoothLeService instance = null;
	/**
	 * Static so getGatt works without the service object; volatile because timer and writer
	 * threads read it while close or connect may replace it.
	 */
	private static volatile BluetoothGatt gatt = null;

	private final IBinder binder = new BluetoothLeBinder(this);
	private BluetoothAdapter bluetoothAdapter = null;
	/**
	 * Written by the connection-state callback and by close, and read by isConnected from other
	 * threads; volatile so those readers see the latest value.
	 */
	private volatile String connectedAddress = null;

	private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
			// Taken from the callback's own gatt rather than the field, so a late event from an
			// older link still names its own device.
			String address = g.getDevice().getAddress();
			Intent intent;
			if(newState == BluetoothProfile.STATE_CONNECTED) {
				connectedAddress = address;
				intent = new Intent(PREFIX + "ACTION_GATT_CONNECTED");
			} else if(newState == BluetoothProfile.STATE_DISCONNECTED) {
				// Cleared before the broadcast goes out, so a receiver that calls isConnected
				// already sees false.
				connectedAddress = null;
				intent = new Intent(PREFIX + "ACTION_GATT_DISCONNECTED");
			} else {
				// Connecting and disconnecting states are dropped, so only the two end states are
				// broadcast.
				return;
			}
			intent.putExtra(PREFIX + "EXTRA_STATUS", status);
			intent.putExtra(PREFIX + "EXTRA_ADDRESS", address);
			sendBroadcast(intent);
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt g, int status) {
			Intent intent = new Intent(PREFIX + "ACTION_GATT_SERVICES_DISCOVERED");
			intent.putExtra(PREFIX + "EXTRA_STATUS", status);
			sendBroadcast(intent);
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
			broadcastData("ACTION_DATA_READ", c, status);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
			broadcastData("ACTION_DATA_WRITE", c, status);
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
			// This callback has no status of its own, so GATT_SUCCESS is sent and all three data
			// actions carry a status extra.
			broadcastData("ACTION_DATA_NOTIFY", c, BluetoothGatt.GATT_SUCCESS);
		}
	};

	private void broadcastData(String action, BluetoothGattCharacteristic c, int status) {
		Intent intent = new Intent(PREFIX + action);
		intent.putExtra(PREFIX + "EXTRA_UUID", c.getUuid().toString());
		intent.putExtra(PREFIX + "EXTRA_DATA", c.getValue());
		intent.putExtra(PREFIX + "EXTRA_STATUS", status);
		sendBroadcast(intent);
	}

	public static BluetoothLeService getInstance() {
		return instance;
	}

	/**
	 * The gatt of the car that connect() opened, or null.
	 */
	public static BluetoothGatt getGatt() {
		return gatt;
	}

	public boolean initialize() {
		// Stored even when no adapter is found, so getInstance can return a service whose
		// initialize returned false.
		instance = this;
		BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		if(manager != null)
			bluetoothAdapter = manager.getAdapter();
		return bluetoothAdapter != null;
	}

	/**
	 * Drops any earlier gatt and asks for a new link. True when the request was made; the result
	 * comes as ACTION_GATT_CONNECTED.
	 */
	public boolean connect(String address) {
		if(bluetoothAdapter == null || address == null)
			return false;
		// close also clears connectedAddress, so isConnected stays false until the new link
		// reports STATE_CONNECTED.
		close();
		// autoConnect is false, which makes a direct connection attempt.
		gatt = bluetoothAdapter.getRemoteDevice(address).connectGatt(this, false, gattCallback);
		return gatt != null;
	}

	public void disconnect(String address) {
		BluetoothGatt g = gatt;
		// Only the open gatt is disconnected, and only if it belongs to this address; the gatt is
		// not closed here, so close must still be called to release it.
		if(g != null && g.getDevice().getAddress().equals(address))
			g.disconnect();
	}

	public void close() {
		BluetoothGatt g = gatt;
		// The field is cleared before the gatt is closed, so other threads stop picking it up
		// first.
		gatt = null;
		connectedAddress = null;
		if(g != null)
			g.close();
	}

	public boolean isConnected(String address) {
		// A null connectedAddress never equals a non-null address, so this is false while no link
		// is up.
		return address != null && address.equals(connectedAddress);
	}

	public int getConnectedDeviceCount() {
		// Only one address is tracked, so the count is always 0 or 1.
		return connectedAddress == null ? 0 : 1;
	}

	/**
	 * Called from timer and writer threads. False without a gatt or when the stack refuses, for
	 * example while another request is still running.
	 */
	public boolean readCharacteristic(BluetoothGattCharacteristic c) {
		BluetoothGatt g = gatt;
		return g != null && g.readCharacteristic(c);
	}

	public boolean writeCharacteristic(BluetoothGattCharacteristic c) {
		BluetoothGatt g = gatt;
		return g != null && g.writeCharacteristic(c);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
}
