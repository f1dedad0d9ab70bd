/*
 * Binder that ServiceConnector casts to reach the BluetoothLeService instance directly when the
 * bound class name matches.
 */
package com.lanvabex.carcontrol;

import android.os.Binder;

public class BluetoothLeBinder extends Binder {

	public BluetoothLeBinder(BluetoothLeService service) {
		this.service = service;
	}

	public BluetoothLeService getService() {
		Logger.logBinder("Binder-getService");
		return service;
	}
	
    final BluetoothLeService service;
    
}
