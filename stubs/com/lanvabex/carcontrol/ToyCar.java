package com.lanvabex.carcontrol;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.List;
import java.util.UUID;

/**
 * Plain stand-in for the toy car, a device that is not rebuilt. It sits on Robolectric's
 * Bluetooth shadows: it advertises the record its caller builds to the app's LE scan, offers
 * GATT service 0xACC0 with characteristics ACC1 to ACC4 to each gatt the app opens, connects
 * and drops the link, answers reads from its characteristics (the battery value it was given)
 * and keeps what the app wrote to each of them.
 */
public class ToyCar {
	public final BluetoothDevice device;
	private final BluetoothGattService service =
		new BluetoothGattService(BleConstants.UUID_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);

	public ToyCar(String address) {
		device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		for (UUID uuid : new UUID[] {BleConstants.UUID_CHAR_1, BleConstants.UUID_CHAR_2,
				BleConstants.UUID_CHAR_3, BleConstants.UUID_CHAR_4}) {
			service.addCharacteristic(new BluetoothGattCharacteristic(uuid,
				BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE,
				BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE));
		}
		shadowOf(device).setGattConnectionInterceptor(gatt -> shadowOf(gatt).addDiscoverableService(service));
	}

	/** Hands the record to the app's running LE scan. */
	public void advertise(byte[] record) {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).getSingleLeScanCallback().onLeScan(device, -60, record);
	}

	/** The gatt the app opened last, or null. */
	public BluetoothGatt gatt() {
		List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
		return gatts.isEmpty() ? null : gatts.get(gatts.size() - 1);
	}

	public void connect() {
		shadowOf(gatt()).notifyConnection(device.getAddress());
	}

	public void dropLink() {
		shadowOf(gatt()).notifyDisconnection(device.getAddress());
	}

	public boolean isLinked() {
		BluetoothGatt gatt = gatt();
		return gatt != null && shadowOf(gatt).isConnected();
	}

	public void setBatteryMillivolts(int mv) {
		service.getCharacteristic(BleConstants.UUID_CHAR_3).setValue(new byte[] {(byte) (mv >> 8), (byte) mv});
	}

	/** What the app wrote last to the characteristic, or null. */
	public byte[] value(UUID characteristic) {
		return service.getCharacteristic(characteristic).getValue();
	}
}
