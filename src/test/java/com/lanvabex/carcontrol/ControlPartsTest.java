/*
 * Tests the steering handlers and gauge panels on their own, built for an 800x480 layout without
 * the control screen. The touch wheel is fed finger positions on a circle, the tilt wheel is fed
 * sensor events, and each test checks the turn angle, the steering value and the shared AppState.
 * The gauge test checks gear limits and the colour drawn at one pixel of the battery display.
 */
package com.lanvabex.carcontrol;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ControlPartsTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final View view = new View(app);

	/** Moves the finger to the given angle around the wheel's centre, 0 pointing right, 90 up. */
	private static void moveTo(TouchWheel wheel, double degrees) {
		// y is subtracted because screen y grows downward; 90 degrees gives (475, 115), the point
		// where the test first touches down.
		double r = Math.toRadians(degrees);
		wheel.trackAngle((float) (475 + 150 * Math.cos(r)), (float) (265 - 150 * Math.sin(r)));
	}

	private static void assertWheel(TouchWheel wheel, int turnAngle, int steering) {
		assertEquals(turnAngle, wheel.getTurnAngle());
		assertEquals(steering, wheel.getSteering());
	}

	@Test
	public void touchWheelAngleGivesTurnAngleAndSteering() {
		new AndroidHost(true).audioService.initialize();
		TouchWheel wheel = new TouchWheel(app, 800, 480, 3, view);
		wheel.onTouchDown(475, 115);
		// The expected turn angles are 90 minus the finger angle with the fraction dropped: 90 -
		// 135.5 = -45.5 gives -45.
		moveTo(wheel, 95.5);
		assertWheel(wheel, -5, 0);
		moveTo(wheel, 135.5);
		assertWheel(wheel, -45, 8);
		// 90 - 190 = -100 lies past the limit, so the expected angle stops at -75.
		moveTo(wheel, 190);
		assertWheel(wheel, -75, 16);
		moveTo(wheel, 250);
		assertWheel(wheel, -75, 16);
		moveTo(wheel, 135.5);
		assertWheel(wheel, -45, 8);
		// The jump from 135.5 to 44.5 is expected to leave the wheel at -45; only the repeated
		// move is expected to give 45.
		moveTo(wheel, 44.5);
		assertWheel(wheel, -45, 8);
		moveTo(wheel, 44.5);
		assertWheel(wheel, 45, -8);
	}

	@Test
	public void steeringWheelPitchGivesTurnAngleAndSteering() {
		AndroidHost.addTiltSensors(app);
		SteeringWheel wheel = new SteeringWheel(app, 800, 480, view);
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		// Each row holds the pitch in degrees, the expected turn angle and the expected steering
		// value.
		double[][] pitchTurnSteering = {{4.5, -8, 0}, {20.5, -40, 8}, {-20.5, 40, -8}, {50, -72, 16}};
		for (double[] expected : pitchTurnSteering) {
			double pitch = Math.toRadians(expected[0]);
			// The magnetic field stays fixed along -z while gravity is split between y and z by
			// the pitch, tilting the device about its x axis.
			wheel.onSensorChanged(SensorEventBuilder.newBuilder()
				.setSensor(sensors.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)).setValues(new float[] {0, 0, -40}).build());
			wheel.onSensorChanged(SensorEventBuilder.newBuilder()
				.setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
				.setValues(new float[] {0, (float) (-9.81 * Math.sin(pitch)), (float) (9.81 * Math.cos(pitch))}).build());
			assertEquals((int) expected[1], wheel.getTurnAngle());
			assertEquals((int) expected[2], wheel.getSteering());
			// The handler is also expected to store its steering value in the shared AppState.
			assertEquals((int) expected[2], AppState.INSTANCE.steering);
		}
	}

	private int batteryPixel(Lp700Gauge gauge) {
		Bitmap bitmap = Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888);
		gauge.draw(new Canvas(bitmap));
		// The alpha byte is masked off, so only the RGB colour is compared.
		return bitmap.getPixel(592, 162) & 0xffffff;
	}

	@Test
	public void gaugesClampGearAndBattery() {
		Lp700Gauge lp700 = new Lp700Gauge(app, 800, 480, view);
		// Gear 9 lies past the top, and even after an upshift the index stays at 6.
		lp700.setGear(9);
		lp700.shiftUp();
		assertEquals(6, lp700.gearIndex);
		assertEquals(6, AppState.INSTANCE.gear);
		lp700.setGear(-2);
		assertEquals(0, lp700.gearIndex);
		lp700.shiftDown();
		lp700.shiftDown();
		assertEquals(1, lp700.gearIndex);
		lp700.setBatteryLevel(9);
		// A level of 9 lies above the range and is still expected to draw the same colour as a
		// full battery.
		assertEquals(0x00c853, batteryPixel(lp700));
		lp700.setBatteryLevel(0);
		assertEquals(0x757575, batteryPixel(lp700));

		DashboardView dashboard = new DashboardView(app, 800, 480, view);
		// The dashboard caps its gear at 4 even after setGear(7) and an upshift.
		dashboard.setGear(7);
		dashboard.shiftUp();
		assertEquals(4, dashboard.gear);
		Fiat500Gauge fiat = new Fiat500Gauge(app, 800, 480, view);
		fiat.setGear(-3);
		assertEquals(0, fiat.gearIndex);
		fiat.shiftUp();
		assertEquals(1, fiat.gearIndex);
	}
}
