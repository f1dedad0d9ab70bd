/*
 * Runs the whole control screen through CarRun. Each test drives to a connected car, touches the
 * screen at the design's coordinates, and waits for the value the toy car stores for a
 * characteristic UUID. Tests also check AppState, the gauge, sound-pool playbacks, the writer
 * thread and whether the activity is finishing. Writes reach the car from the writer thread, so
 * most checks poll with awaitAcc or await instead of asserting at once.
 */
package com.lanvabex.carcontrol;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_POINTER_DOWN;
import static android.view.MotionEvent.ACTION_POINTER_UP;
import static android.view.MotionEvent.ACTION_UP;
import static com.lanvabex.carcontrol.BleConstants.UUID_CHAR_1;
import static com.lanvabex.carcontrol.BleConstants.UUID_CHAR_2;
import static com.lanvabex.carcontrol.BleConstants.UUID_CHAR_4;
import static com.lanvabex.carcontrol.CarRun.await;
import static com.lanvabex.carcontrol.CarRun.second;
import static com.lanvabex.carcontrol.CarRun.tap;
import static com.lanvabex.carcontrol.CarRun.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothStatusCodes;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.telephony.TelephonyManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ControlScreenTest {
	/* the design's places on the 800x480 screen */
	static final float[] WHEEL = {475, 100};
	/**
	 * Holding here after WHEEL is expected to turn the wheel to 45.
	 */
	static final float[] WHEEL_RIGHT = {616, 124};
	static final float[] BRAKE = {60, 420};
	static final float[] GEAR_UP = {90, 240};
	static final float[] GEAR_DOWN = {90, 345};
	static final float[] REVERSE = {170, 420};
	static final float[] LIGHT = {80, 170};

	/**
	 * JUnit builds a new test object for each test, so every test gets a fresh host, car and reset
	 * AppState.
	 */
	private final CarRun run = new CarRun(true);

	@After
	public void close() {
		// Destroys the activities the run opened, so no writer thread or link carries over into
		// the next test.
		run.close();
	}

	/**
	 * A single-pointer event; touch already idles the main looper afterwards.
	 */
	private void hold(Activity screen, int action, float[] at) {
		touch(screen, action, at[0], at[1]);
	}

	/** A second finger taps while the first holds the wheel. */
	private void tapWhileHolding(Activity screen, float[] at) {
		// The first finger stays at WHEEL in both events, so the wheel is never released while the
		// second finger taps.
		touch(screen, second(ACTION_POINTER_DOWN), WHEEL[0], WHEEL[1], at[0], at[1]);
		touch(screen, second(ACTION_POINTER_UP), WHEEL[0], WHEEL[1], at[0], at[1]);
	}

	private Lp700Gauge gauge() {
		// Cast to Lp700Gauge because drive opens the screen with car id 3, which chooses that
		// panel.
		return (Lp700Gauge) run.view().panelPainter;
	}

	@Test
	public void controlScreenWritesLightsAndReadsBattery() {
		// 800 mV falls in the 750 to 874 band, which gives battery level 4.
		run.car.setBatteryMillivolts(800);
		ControlActivity screen = run.drive();
		assertTrue(screen.workerThread.isAlive());
		// UUID_CHAR_4 is the value the LIGHT tap toggles; it is expected to be 0x01 once the
		// screen connects.
		run.awaitAcc(UUID_CHAR_4, 0x01);
		await(() -> AppState.INSTANCE.batteryLevel == 4);
	}

	@Test
	public void touchWheelDrivesSteersAndReturnsToCentre() {
		ControlActivity screen = run.drive();
		hold(screen, ACTION_DOWN, WHEEL);
		// In gear 1, holding the wheel is expected to send 50 on UUID_CHAR_1.
		run.awaitAcc(UUID_CHAR_1, 50);
		hold(screen, ACTION_MOVE, WHEEL_RIGHT);
		run.awaitAcc(UUID_CHAR_2, 0x01);
		assertEquals(45, run.view().controlHandler.getTurnAngle());

		hold(screen, ACTION_UP, WHEEL_RIGHT);
		// Releasing the wheel is expected to zero both values, while the turn angle returns to 0
		// over several frames.
		run.awaitAcc(UUID_CHAR_1, 0x00);
		run.awaitAcc(UUID_CHAR_2, 0x00);
		await(() -> run.view().controlHandler.getTurnAngle() == 0);
	}

	@Test
	public void gearsSetTheLevelSent() {
		ControlActivity screen = run.drive();
		tap(screen, GEAR_UP[0], GEAR_UP[1]);
		tap(screen, GEAR_UP[0], GEAR_UP[1]);
		// Two upshifts from gear 1 reach index 3.
		assertEquals(3, gauge().gearIndex);
		hold(screen, ACTION_DOWN, WHEEL);
		// The expected levels step by 8 for each gear: 50 for gear 1, 58 for gear 2, 66 for gear
		// 3.
		run.awaitAcc(UUID_CHAR_1, 66);

		// The downshift is made with a second finger so the held wheel keeps the car driving.
		tapWhileHolding(screen, GEAR_DOWN);
		assertEquals(2, gauge().gearIndex);
		run.awaitAcc(UUID_CHAR_1, 58);
	}

	@Test
	public void reverseTogglesR() {
		ControlActivity screen = run.drive();
		tap(screen, REVERSE[0], REVERSE[1]);
		// Reverse is shown as gauge index 0, and while held it is expected to send 0xc2.
		assertEquals(0, gauge().gearIndex);
		hold(screen, ACTION_DOWN, WHEEL);
		run.awaitAcc(UUID_CHAR_1, 0xc2);
		hold(screen, ACTION_UP, WHEEL);
		run.awaitAcc(UUID_CHAR_1, 0x00);

		// A second reverse tap returns to gear 1, so the level is 50 again.
		tap(screen, REVERSE[0], REVERSE[1]);
		assertEquals(1, gauge().gearIndex);
		hold(screen, ACTION_DOWN, WHEEL);
		run.awaitAcc(UUID_CHAR_1, 50);
	}

	@Test
	public void brakeStopsTheCarWhileHeld() {
		ControlActivity screen = run.drive();
		hold(screen, ACTION_DOWN, WHEEL);
		run.awaitAcc(UUID_CHAR_1, 50);
		// Pressing the brake with a second finger is expected to send 0, and lifting it returns to
		// 50 while the wheel is still held.
		touch(screen, second(ACTION_POINTER_DOWN), WHEEL[0], WHEEL[1], BRAKE[0], BRAKE[1]);
		run.awaitAcc(UUID_CHAR_1, 0x00);
		touch(screen, second(ACTION_POINTER_UP), WHEEL[0], WHEEL[1], BRAKE[0], BRAKE[1]);
		run.awaitAcc(UUID_CHAR_1, 50);
	}

	@Test
	public void lightsToggleTheCarAndTheIcon() {
		ControlActivity screen = run.drive();
		run.awaitAcc(UUID_CHAR_4, 0x01);
		// The light icon at (53, 140) is expected to show 0xffeb3b while the lights are on and
		// 0x555555 while they are off.
		assertEquals(0xffeb3b, CarRun.pixel(run.view(), 53, 140));
		tap(screen, LIGHT[0], LIGHT[1]);
		run.awaitAcc(UUID_CHAR_4, 0x00);
		assertEquals(0x555555, CarRun.pixel(run.view(), 53, 140));
		tap(screen, LIGHT[0], LIGHT[1]);
		run.awaitAcc(UUID_CHAR_4, 0x01);
	}

	@Test
	public void modeButtonsSwitchBetweenTouchWheelAndTilt() {
		ControlActivity screen = run.drive();
		// The tilt sensors are added before the mode tap that creates the SteeringWheel.
		AndroidHost.addTiltSensors(screen);
		// (140, 24) is the motion-mode button and (45, 24) is the steering-mode button.
		tap(screen, 140, 24);
		assertTrue(run.view().controlHandler instanceof SteeringWheel);

		touch(screen, ACTION_DOWN, 720, 360);
		run.awaitAcc(UUID_CHAR_1, 50);
		SensorManager sensors = (SensorManager) screen.getSystemService(Context.SENSOR_SERVICE);
		// The accelerometer values are gravity pitched by 20 degrees: 9.81 sin 20 = 3.355 and 9.81
		// cos 20 = 9.218.
		for (Sensor sensor : new Sensor[] {sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				sensors.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)}) {
			// pitched 20 degrees forward
			float[] values = sensor.getType() == Sensor.TYPE_ACCELEROMETER
				? new float[] {0, -3.355f, 9.218f} : new float[] {0, 0, -40};
			shadowOf(sensors).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).setTimestamp(1).build());
		}
		run.awaitAcc(UUID_CHAR_2, 0x81);
		touch(screen, ACTION_UP, 720, 360);

		tap(screen, 45, 24);
		assertTrue(run.view().controlHandler instanceof TouchWheel);
	}

	@Test
	public void engineIdlesWhenConnectedAndAcceleratesWhileDriving() {
		ControlActivity screen = run.drive();
		await(() -> HostSoundPool.latest.getResourcePlaybacks(R.raw.engine_idle_mp3).size() == 1);
		hold(screen, ACTION_DOWN, WHEEL);
		// Holding the wheel is expected to start the acceleration sound once, and releasing it to
		// play the idle sound a second time.
		assertEquals(1, HostSoundPool.latest.getResourcePlaybacks(R.raw.engine_accel_mp3).size());
		hold(screen, ACTION_UP, WHEEL);
		assertEquals(2, HostSoundPool.latest.getResourcePlaybacks(R.raw.engine_idle_mp3).size());

		HostSoundPool released = HostSoundPool.latest;
		// Turning playback off and on is expected to replace the sound pool, and the new pool
		// plays idle once.
		AudioPlayerService.getInstance().setPlayEnabled(false);
		AudioPlayerService.getInstance().setPlayEnabled(true);
		await(() -> HostSoundPool.latest != released
			&& HostSoundPool.latest.getResourcePlaybacks(R.raw.engine_idle_mp3).size() == 1);
	}

	@Test
	public void phoneCallPausesTheCarAndSilencesTheEngine() {
		ControlActivity screen = run.drive();
		await(() -> HostSoundPool.latest.getResourcePlaybacks(R.raw.engine_idle_mp3).size() == 1);
		hold(screen, ACTION_DOWN, WHEEL);
		run.awaitAcc(UUID_CHAR_1, 50);
		ShadowTelephonyManager phone = shadowOf((TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE));

		phone.setCallState(TelephonyManager.CALL_STATE_RINGING);
		// Checked without waiting: the ringing state is expected to stop the car as it is
		// dispatched.
		assertEquals(0x00, run.acc(UUID_CHAR_1));
		assertTrue(screen.workerThread.paused);
		phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertFalse(screen.workerThread.paused);
		assertEquals("the engine idles again after the silence", 2,
			HostSoundPool.latest.getResourcePlaybacks(R.raw.engine_idle_mp3).size());

		// Going off-hook is expected to pause the writer again and mark the call in AppState.
		phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		assertTrue(screen.workerThread.paused);
		assertTrue(AppState.INSTANCE.inCall);
	}

	@Test
	public void lostLinkClosesTheControlScreen() {
		ControlActivity screen = run.drive();
		run.car.dropLink();
		// One idle is enough for the dropped link to finish the screen and clear carFound.
		CarRun.idle();
		assertTrue(screen.isFinishing());
		assertFalse(AppState.INSTANCE.carFound);
	}

	@Test
	public void lostLinkEndsTheWriterWhileTheCarRefusesWrites() throws InterruptedException {
		ControlActivity screen = run.drive();
		run.awaitAcc(UUID_CHAR_4, 0x01);
		ControlWriteThread writer = screen.workerThread;
		// Every write is refused from here on, so the writer keeps retrying and must still end
		// once the link is lost.
		shadowOf(run.car.gatt()).setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY);
		tap(screen, LIGHT[0], LIGHT[1]);
		Thread.sleep(400); // the writer polls every 200 ms, so it is retrying the lights now
		run.car.dropLink();
		CarRun.idle();
		writer.join(2000);
		assertFalse(writer.isAlive());
	}

	@Test
	public void closingTheScreenEndsTheWriterWhileTheCarRefusesWrites() throws InterruptedException {
		ControlActivity screen = run.drive();
		run.awaitAcc(UUID_CHAR_4, 0x01);
		ControlWriteThread writer = screen.workerThread;
		// Collects any exception the writer throws while the screen is destroyed under it; none is
		// expected.
		Throwable[] error = new Throwable[1];
		writer.setUncaughtExceptionHandler((thread, e) -> error[0] = e);
		shadowOf(run.car.gatt()).setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY);
		hold(screen, ACTION_DOWN, WHEEL);
		Thread.sleep(400); // retrying the drive value now
		run.control.pause().stop().destroy();
		// Cleared so the @After close does not destroy the same controller a second time.
		run.control = null;
		writer.join(2000);
		assertFalse(writer.isAlive());
		assertNull(error[0]);
	}

	@Test
	public void returningToTheStartScreenDisconnectsTheCar() {
		run.drive();
		assertTrue(run.car.isLinked());
		// Acts as if the control screen returned RESULT_CANCELED to the start screen, which is
		// expected to drop the link.
		shadowOf(run.start.get()).receiveResult(
			new Intent(run.start.get().getApplicationContext(), ControlActivity.class), Activity.RESULT_CANCELED, null);
		CarRun.idle();
		assertFalse(run.car.isLinked());
		assertFalse(run.host.leService.isConnected(CarRun.ADDRESS));
	}

	@Test
	public void bluetoothOffClosesBothScreens() {
		ControlActivity screen = run.drive();
		// The adapter's state is set to off before the broadcast, which carries no state extra.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_OFF);
		screen.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
		CarRun.idle();
		assertTrue(screen.isFinishing());
		assertTrue(run.start.get().isFinishing());
	}

	@Test
	public void gaugePanelFollowsTheCarIdAndSweepsWhileDriving() {
		ControlActivity screen = run.drive();
		hold(screen, ACTION_DOWN, WHEEL);
		// The pointer is expected to sweep above 0 while the car drives and fall back to 0 after
		// release.
		await(() -> gauge().pointerAngle > 0);
		hold(screen, ACTION_UP, WHEEL);
		await(() -> gauge().pointerAngle == 0);

		// Car ids 0, 1 and 2 choose these panels, while id 3 from drive chooses Lp700Gauge.
		Class<?>[] panels = {Fiat500Gauge.class, DashboardView.class, DashboardView.class};
		for (int id = 0; id < panels.length; id++) {
			run.open(new Intent(screen, ControlActivity.class)
				.putExtra(BleConstants.CAR_ID_KEY, id).putExtra(BleConstants.BT_ADDR_KEY, CarRun.ADDRESS));
			assertEquals(panels[id], run.view().panelPainter.getClass());
		}
	}

	@Test
	public void batteryLevelFollowsTheThresholds() {
		ControlActivity screen = run.drive();
		// Each row holds millivolts and the expected level: below 750 gives 1, 750 to 874 gives 4,
		// and 875 or more gives 6.
		int[][] levels = {{749, 1}, {750, 4}, {874, 4}, {875, 6}};
		for (int[] level : levels) {
			screen.onCharacteristicRead(BleConstants.UUID_CHAR_3.toString(),
				new byte[] {(byte) (level[0] >> 8), (byte) level[0]}, 0);
			assertEquals(level[1], AppState.INSTANCE.batteryLevel);
		}
		// A null value is expected to give level 1.
		screen.onCharacteristicRead(BleConstants.UUID_CHAR_3.toString(), null, 0);
		assertEquals(1, AppState.INSTANCE.batteryLevel);
		screen.onCharacteristicRead(BleConstants.UUID_CHAR_1.toString(), new byte[] {0x04, 0x00}, 0);
		assertEquals("other characteristics leave it", 1, AppState.INSTANCE.batteryLevel);
	}

	@Test
	public void writerSendsBrakeOverReverseOverLevel() {
		run.drive();
		AppState state = AppState.INSTANCE;
		state.driveState = 1;
		run.awaitAcc(UUID_CHAR_1, 50);
		state.braking = true;
		state.driveState = 2;
		run.awaitAcc(UUID_CHAR_1, 0x00);
		state.braking = false;
		run.awaitAcc(UUID_CHAR_1, 0xc2);
		state.driveState = 0;
		run.awaitAcc(UUID_CHAR_1, 0x00);
	}
}
