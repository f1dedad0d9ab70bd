/*
 * Receives bind callbacks for two services, told apart by a substring of the component class name,
 * and stores each binder's service on the activity. For the BLE service it runs initialize and
 * finishes the activity on failure. If a car was already found, it then fetches the GATT, starts
 * service discovery and starts the write thread and the battery timer. For the audio service it
 * runs initialize and sets engine state 2. Unbinding clears the matching reference.
 */
package com.lanvabex.carcontrol;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.Timer;

class ControlServiceConnection implements ServiceConnection {
	final ControlActivity activity;

	ControlServiceConnection(ControlActivity argActivity) {
		activity = argActivity;
	}

	@Override
	public void onServiceConnected(ComponentName className, IBinder service) {
		Logger.logDebug("ServiceConnection - ComponentName = " +
			className.getClassName() + ", service = " + service.getClass());
		if(className.getClassName().indexOf("BluetoothLeService") != -1) {
			activity.leService = ((BluetoothLeBinder)service).getService();
			if (!activity.leService.initialize()) {
				Logger.logEvent("Unable to initialize BluetoothLeService");
				activity.finish();
			} else {
				if(activity.leService.getConnectedDeviceCount() > 0){
					activity.runOnUiThread(
						new ConnectedRunnable(ControlServiceConnection.this));
				} else {
					Logger.logDebug("BluetoothLeService connected");
				}
				if(AppState.INSTANCE.carFound) {
					activity.gatt = BluetoothLeService.getGatt();
					if(null != activity.gatt) {
						activity.discoverServices();
					}
					// The null checks keep a repeated bind from starting a second write thread or
					// battery timer.
					if(activity.workerThread == null) {
						activity.workerThread = new ControlWriteThread(activity);
						activity.workerThread.start();
					}
					if(activity.timer == null) {
						activity.timer = new Timer();
						// The first battery read runs after 500 ms, then one runs every 10000 ms.
						activity.timer.schedule(new BatteryReadTask(activity), 500, 10000);	/* 10 seconds */
					}
				}
			}
		} else if(className.getClassName().indexOf("AudioPlayerService") != -1) {
			Logger.logDebug("ServiceConnection mAudioPlayerService binded");
			activity.audioService = ((AudioPlayerBinder)service).getService();
			if (!activity.audioService.initialize()) {
				Logger.logDebug("Unable to initialize mAudioPlayerService");
				activity.finish();
			} else {
				activity.audioService.setEngineState(2);
			}
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName className) {
		if(className.getClassName().indexOf("BluetoothLeService") != -1) {
			activity.leService = null;
		} else if(className.getClassName().indexOf("AudioPlayerService") != -1) {
			activity.audioService = null;
		}
		Logger.logDebug("BluetoothClassicService disconnected");
	}
}
