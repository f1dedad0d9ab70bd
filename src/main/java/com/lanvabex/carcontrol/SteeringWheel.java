/*
 * Turns device pitch into steering for the shared AppState on every sensor event and, while the
 * oil button is held, into the drawn wheel angle. onSensorChanged keeps the pitch within ±36
 * degrees, and clampAngle triples it for the wheel. Touch down and reset switch the shared drive
 * state and engine sound. reset also starts a Handler loop, SteeringWheelTick calling decayAngle
 * every 50 ms, that brings the wheel back to center until it is centered or pressed again.
 */
package com.lanvabex.carcontrol;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.view.View;

/**
 * Tilt-driven wheel. Device pitch from the accelerometer and magnetometer sets the wheel angle,
 * the turn angle and the steering. The oil button decides whether the wheel follows the tilt.
 */
public class SteeringWheel implements SensorEventListener, TouchDrawable {

	private SensorManager sensorManager;
	private Sensor accelerometer;
	private Sensor magnetometer;

	/**
	 * Smaller of width/800 and height/480, so the 800×480 layout fits both ways; at 1280×720 that
	 * is min(1.6, 1.5) = 1.5.
	 */
	private double scale;

	private Context context;
	private View view;
	private int screenWidth;
	private int screenHeight;

	private volatile float targetAngle;
	/**
	 * Degrees; draw rotates by its negative, so positive values turn the wheel counterclockwise.
	 */
	private volatile float wheelAngle;
	private int centerX;
	private int centerY;

	/* position of the oil button */
	private int buttonX;
	private int buttonY;

	private Drawable oilPressed;
	private Drawable oilNormal;

	private Drawable wheelDrawable;
	private static final int[] wheelIcons = { R.drawable.drive_wheel_general,
			R.drawable.drive_wheel_general, R.drawable.drive_wheel_general,
			R.drawable.drive_wheel_general };

	/* control interface variables */
	private boolean pressed;

	/* magnetometer values */
	float[] geomagnetic;

	/* accelerometer values */
	float[] gravity;

	/* accelerometer orientations */
	private double[] orientation = new double[3];

	protected Runnable tickRunnable = new SteeringWheelTick(this);
	/**
	 * The no-argument Handler binds to the Looper of the constructing thread, which must have one.
	 */
	protected Handler handler = new Handler();

	private long tickDelay = 50; // milliseconds

	private int scaleX(int x) {
        return (int) (x * scale);
    }

	private int scaleY(int y) {
        return (int) (y * scale);
    }

	public SteeringWheel(Context context, int width, int height, View view) {
		pressed = false;
		this.view = view;
		setup(context, width, height);
	}

	/**
	 * At 1280×720 (scale 1.5) the oil button is 147 by 264 pixels and sits 30 in from the right
	 * and bottom edges: buttonX = 1280 − 147 − 30 = 1103, buttonY = 720 − 264 − 30 = 426.
	 */
	private void setup(Context context, int width, int height) {
		screenWidth = width;
		screenHeight = height;
		this.context = context;

        double scaleX = screenWidth / 800.0;
        double scaleY = screenHeight / 480.0;
        scale = (scaleX <= scaleY) ? scaleX : scaleY;

        // buttons should start on the bottom of the screen
		buttonX = screenWidth - scaleX(98) - 30;
		buttonY = screenHeight - scaleY(176) - 30;

		// oil button drawables
		oilNormal = context.getResources().getDrawable(R.drawable.oil_normal);
		oilNormal.setBounds(buttonX, buttonY, buttonX + scaleX(98), buttonY
				+ scaleY(176));
		oilPressed = context.getResources().getDrawable(R.drawable.oil_pressed);
		oilPressed.setBounds(buttonX, buttonY, buttonX + scaleX(98), buttonY
				+ scaleY(176));

		wheelDrawable = this.context.getResources().getDrawable(
				wheelIcons[AppState.INSTANCE.carId]);
		wheelDrawable.setBounds(scaleX(223), scaleY(13), scaleX(727), scaleY(517));

		sensorManager = (SensorManager) this.context
				.getSystemService(Context.SENSOR_SERVICE);

		// Both sensors report to this object, so onSensorChanged tells them apart by type, and the
		// one unregisterListener call in release drops both.
		accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		sensorManager.registerListener(this, accelerometer,
				SensorManager.SENSOR_DELAY_GAME);

		magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

		sensorManager.registerListener(this, magnetometer,
				SensorManager.SENSOR_DELAY_GAME);

		centerX = scaleX(475);
		centerY = scaleY(265);

		orientation[0] = 0.0;
		orientation[1] = 0.0;
		orientation[2] = 0.0;

        view.invalidate();
	}

	/**
	 * The cast truncates the pitch before tripling, so 20.7 gives 60; a pitch held at ±36 gives
	 * ±108, which is cut to ±90.
	 */
	private void clampAngle() {
		wheelAngle = (int) orientation[1] * 3;
		if (wheelAngle >= 90) {
			wheelAngle = 90;
		}
		if (wheelAngle <= -90) {
			wheelAngle = -90;
		}
		targetAngle = wheelAngle;
	}

	/**
	 * Positive angles fall by 20 per tick (90, 70, 50, 30, 10, 0), and any angle under 20, every
	 * negative one included, snaps to 0. The step reposts itself while the button is up and the
	 * wheel is off center.
	 */
	final void decayAngle() {
		if ((wheelAngle < 20) || (wheelAngle > 340)) {
			wheelAngle = 0;
		} else if (wheelAngle <= 90) {
			wheelAngle -= 20;
		} else if (wheelAngle >= 270) {
			wheelAngle += 20;
		}

		targetAngle = wheelAngle;

		if (!pressed && wheelAngle != 0) {
			handler.postDelayed(tickRunnable, tickDelay);
		}

        view.invalidate();
	}

	/* methods required to implement TouchDrawable interface */

	@Override
	public void reset() {
		pressed = false;
		// Starts the decay loop, which keeps reposting until the wheel is centered. A loop still
		// running from an earlier release is replaced.
		handler.removeCallbacks(tickRunnable);
		handler.postDelayed(tickRunnable, tickDelay);

		AppState.INSTANCE.steering = 0;
		AppState.INSTANCE.driveState = 0;

		view.invalidate();

		// During cruise or a call the engine state is left unchanged; otherwise it drops to 2,
		// against the 3 set on touch down.
		if (!AppState.INSTANCE.cruise && !AppState.INSTANCE.inCall) {
			AudioPlayerService.getInstance().setEngineState(2);
		}
	}

	/**
	 * The coordinates are ignored; the drive state becomes 2 in reverse and 1 otherwise.
	 */
	@Override
	public void onTouchDown(float x, float y) {
		pressed = true;

		if (AppState.INSTANCE.reverse) {
			AppState.INSTANCE.driveState = 2;
		} else {
			AppState.INSTANCE.driveState = 1;
		}

		view.invalidate();

		AudioPlayerService.getInstance().setEngineState(3);
	}

	@Override
	public void draw(Canvas canvas) {

		if (pressed) {
			oilPressed.draw(canvas);
		} else {
			oilNormal.draw(canvas);
		}

		canvas.save();
		canvas.rotate(-wheelAngle, centerX, centerY);
		wheelDrawable.setAlpha(255);
		wheelDrawable.draw(canvas);
		canvas.restore();
	}

	@Override
	public void release() {
        handler.removeCallbacks(tickRunnable);
        context = null;
        oilPressed = null;
        oilNormal = null;
        sensorManager.unregisterListener(this);
        view = null;
	}

	/**
	 * The test uses an open rectangle, so points on the edges miss; at scale 1.5 it spans x 1103
	 * to 1250 and y 426 to 690.
	 */
	@Override
	public boolean hitTest(float x, float y) {
		return x > buttonX && x < (buttonX + scaleX(98)) && y > buttonY && y < (buttonY + scaleY(176));
	}

	@Override
	public boolean isVisible() {
		return pressed;
	}

	@Override
	public int getTurnAngle() {
		// The turn angle is -2 times the truncated pitch, so pitch ±36 gives ∓72.
		return -(int) orientation[1] * 2;
	}

	@Override
	public int getSteering() {
		// Steering is half the truncated pitch with a dead zone of 2 removed. Pitch 20 gives 10,
		// then 8. Pitch 36 gives 16. Any pitch under 6 in magnitude gives 0.
		int steering = (int) orientation[1] / 2;

		if (steering > 2 || steering < -2) {
			if (steering > 0) {
				steering -= 2;
			} else {
				steering += 2;
			}
		} else {
			steering = 0;
		}

		return steering;
	}

	/* methods required to implement SensorEventListener interface */

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	/**
	 * Each event replaces only its own sensor's array, and orientation is computed only once both
	 * have arrived.
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			gravity = event.values;
		}

		if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
			geomagnetic = event.values;
		}

		if (gravity != null && geomagnetic != null) {

			final float[] R = new float[9];
			final float[] I = new float[9];

			// getRotationMatrix returns false when the readings give no usable matrix, and the
			// event is then dropped.
			if (SensorManager.getRotationMatrix(R, I, gravity, geomagnetic)) {

				final float[] result = new float[3];
				double[] orientation = new double[3];

				SensorManager.getOrientation(R, result);

				// getOrientation fills azimuth, pitch and roll in radians; after conversion to
				// degrees, only the pitch at index 1 is read anywhere in this class.
				orientation[0] = result[0] * 180 / Math.PI;
				orientation[1] = result[1] * 180 / Math.PI;
				orientation[2] = result[2] * 180 / Math.PI;

				if (this.orientation[1] != orientation[1]) {
					if(view != null) {
						view.invalidate();
					}
				}

				for (int i = 0; i < 3; i++) {
					this.orientation[i] = orientation[i];
				}

				// limit the pitch to +/- 36 degrees
				this.orientation[1] = this.orientation[1] > 36 ? 36
						: this.orientation[1] < -36 ? -36 : this.orientation[1];
				// steering is derived from the clamped pitch.
				AppState.INSTANCE.steering = getSteering();

				// Only a held button moves the wheel; after release, decayAngle turns it.
				if (pressed) {
					clampAngle();
				}
			}
		}
	}
}
