package com.lanvabex.carcontrol;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;

/**
 * Host stand-in: the part of Android that Robolectric leaves out, and no more. It switches the
 * Bluetooth adapter on (or off), creates the app's two real services and binds them to the
 * intents that the activities bind with, as the system does, and gives a screen the phone's
 * tilt sensors. HostSoundPool is the rest of it.
 */
public class AndroidHost {
	public final BluetoothLeService leService;
	public final AudioPlayerService audioService;

	public AndroidHost(boolean bluetoothOn) {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(bluetoothOn);
		leService = Robolectric.setupService(BluetoothLeService.class);
		audioService = Robolectric.setupService(AudioPlayerService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
			new Intent(app, BluetoothLeService.class),
			new ComponentName(app, BluetoothLeService.class), leService.onBind(null));
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
			new Intent(app, AudioPlayerService.class),
			new ComponentName(app, AudioPlayerService.class), audioService.onBind(null));
	}

	/** The phone's accelerometer and magnetometer, as the screen's sensor manager lists them. */
	public static void addTiltSensors(Context screen) {
		SensorManager sensors = (SensorManager) screen.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
	}
}
