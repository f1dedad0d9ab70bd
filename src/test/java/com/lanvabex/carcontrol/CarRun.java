package com.lanvabex.carcontrol;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * Runs the app as its user does: the host, the car in range, the start screen, then the control
 * screen that the start screen opens.
 */
class CarRun {
	static final String ADDRESS = "00:11:22:33:44:55";
	static final byte[] SERVICE_AD = ad(0x02, (byte) 0xc0, (byte) 0xac);
	static final byte[] NAME_AD = ad(0x09, "BRC300".getBytes());

	final AndroidHost host;
	final ToyCar car;
	final ActivityController<StartAnimActivity> start;
	ActivityController<ControlActivity> control;

	CarRun(boolean bluetoothOn) {
		// One class loader serves every test, so the shared state starts as a new process has it.
		AppState state = AppState.INSTANCE;
		state.controlMode = 0;
		state.driveState = 0;
		state.steering = 0;
		state.gear = 1;
		state.cruise = false;
		state.lightsOn = false;
		state.braking = false;
		state.reverse = false;
		state.carFound = false;
		state.inCall = false;
		state.batteryLevel = 0;
		host = new AndroidHost(bluetoothOn);
		car = new ToyCar(ADDRESS);
		start = Robolectric.buildActivity(StartAnimActivity.class).setup();
	}

	/** One advertisement structure: its length, its type, its value. */
	static byte[] ad(int type, byte... value) {
		byte[] structure = new byte[value.length + 2];
		structure[0] = (byte) (value.length + 1);
		structure[1] = (byte) type;
		System.arraycopy(value, 0, structure, 2, value.length);
		return structure;
	}

	static byte[] record(byte[]... structures) {
		byte[] record = new byte[0];
		for (byte[] s : structures) {
			byte[] joined = new byte[record.length + s.length];
			System.arraycopy(record, 0, joined, 0, record.length);
			System.arraycopy(s, 0, joined, record.length, s.length);
			record = joined;
		}
		return record;
	}

	void tapStart() {
		tap(start.get(), 400, 365);
	}

	/** Start, find and connect the car, open the control screen and wait for its service. */
	ControlActivity drive() {
		tapStart();
		car.advertise(record(SERVICE_AD, NAME_AD));
		idle();
		car.connect();
		idle();
		open(shadowOf(start.get()).getNextStartedActivity());
		await(() -> control.get().gattService != null);
		return control.get();
	}

	ControlActivity open(Intent intent) {
		control = Robolectric.buildActivity(ControlActivity.class, intent).setup();
		return control.get();
	}

	ViewControl view() {
		return control.get().findViewById(R.id.view_control);
	}

	byte acc(UUID uuid) {
		byte[] value = car.value(uuid);
		return value == null ? -1 : value[0];
	}

	void awaitAcc(UUID uuid, int value) {
		await(() -> acc(uuid) == (byte) value);
	}

	void close() {
		if (control != null)
			control.pause().stop().destroy();
		start.pause().stop().destroy();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the condition holds, for 15 s at the most. */
	static void await(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				fail("timed out");
			SystemClock.sleep(20);
		}
	}

	static void tap(Activity screen, float x, float y) {
		touch(screen, MotionEvent.ACTION_DOWN, x, y);
		touch(screen, MotionEvent.ACTION_UP, x, y);
	}

	/** One touch event with a pointer for each x, y pair; pointer ids follow their order. */
	static void touch(Activity screen, int action, float... xy) {
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
			coords[i].pressure = 1;
		}
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0,
			InputDevice.SOURCE_TOUCHSCREEN, 0);
		screen.dispatchTouchEvent(event);
		event.recycle();
		idle();
	}

	/** The second finger going down or up while the first stays. */
	static int second(int action) {
		return action | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
	}

	static int pixel(View view, int x, int y) {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap.getPixel(x, y) & 0xffffff;
	}
}
