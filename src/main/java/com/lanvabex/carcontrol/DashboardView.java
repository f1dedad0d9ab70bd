/*
 * Draws a gauge panel with two speed needles, a direction needle, a battery icon and a gear icon,
 * and animates the needles on two java.util.Timer threads. GaugeSweepTask and NeedleSwingTask read
 * gear, sweeping and the targets from this object, write the volatile angles and velocities, and
 * request redraws, while draw reads the angles on the UI thread. Gear changes are mirrored into
 * AppState.INSTANCE.gear. release nulls the context, view and drawables, so it must be the last
 * call.
 */
package com.lanvabex.carcontrol;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import java.util.Timer;

/* handles drawing and control for all of the gauges */
public class DashboardView implements Dashboard {

	/* drawables for gauges */
	private Drawable panelBackground;

	private Drawable rightSpeedIcon;

	private Drawable leftSpeedIcon;

	private Drawable directionIcon;

	private Drawable gearIcon;

	private Drawable batteryIcon;

	private Context context;
	private View view;
	private int screenWidth;
	private int screenHeight;
	/* integer drawable for battery indicator */
	private static final int[] batteryIcons = { R.drawable.stat_sys_battery_unknown,
			R.drawable.stat_sys_battery_10, R.drawable.stat_sys_battery_20,
			R.drawable.stat_sys_battery_40, R.drawable.stat_sys_battery_60,
			R.drawable.stat_sys_battery_80, R.drawable.stat_sys_battery_100 };

	/* array of drawables for gear icons */
	private static final int[] gearIcons = { R.drawable.gear_r,
			R.drawable.gear_1, R.drawable.gear_2, R.drawable.gear_3,
			R.drawable.gear_4 };

	/* timers and tasks to handle animating the gauges */
	Timer sweepTimer;
	/**
	 * Non-null only while the direction needle is moving; NeedleSwingTask cancels and nulls it on
	 * arrival, so the next setTargetAngle or stopSweep starts a new one.
	 */
	Timer needleTimer;
	boolean sweeping;

	/* needle limits per gear */
	static final int[] leftLimits = { 40, 40, 80, 140, 240 };
	static final int[] rightLimits = { 35, 35, 75, 130, 220 };

	public DashboardView(Context context, int width, int height, View view) {
		this.view = view;
		setup(context, width, height);
	}

	/*
	 * 0 = R 1 = 1st 2 = 2nd 3 = 3rd 4 = 4th
	 */
	int gear = 1;

	/* speedometer gauges */
	volatile int leftAngle = 0;
	/**
	 * Degrees, written on timer threads and read by draw; a positive value turns the drawable
	 * clockwise about its pivot.
	 */
	volatile int rightAngle = 0;
	volatile int directionAngle = 0;
	volatile int targetDirection = 0;

	/* left and right gauge velocities */
	int leftVelocity = 0;
	int rightVelocity = 0;

	final void requestRedraw() {
        view.postInvalidate();
    }

	public void setup(Context context, int width, int height) {
		screenHeight = height;
		screenWidth = width;
		this.context = context;

		panelBackground = context.getResources().getDrawable(R.drawable.panel_alfa);
		panelBackground.setBounds(scaleX(286), scaleY(38), scaleX(665), scaleY(229));

		leftSpeedIcon = this.context.getResources().getDrawable(R.drawable.speedl);

		leftSpeedIcon.setBounds(scaleX(315), scaleY(110), scaleX(435), scaleY(190));

		rightSpeedIcon = this.context.getResources().getDrawable(R.drawable.speedr);

		rightSpeedIcon.setBounds(scaleX(513), scaleY(105), scaleX(637), scaleY(185));

		directionIcon = this.context.getResources().getDrawable(R.drawable.direction);

		directionIcon.setBounds(scaleX(450), scaleY(50), scaleX(500), scaleY(140));

		batteryIcon = this.context.getResources().getDrawable(R.drawable.stat_sys_battery_unknown);

		batteryIcon.setBounds(scaleX(460), scaleY(110), scaleX(490), scaleY(140));

		gearIcon = this.context.getResources().getDrawable(R.drawable.gear_1);
		gearIcon.setBounds(scaleX(456), scaleY(149), scaleX(494), scaleY(187));

		AppState.INSTANCE.gear = 1;

        view.invalidate();
	}

	@Override
	public void draw(Canvas canvas) {

		panelBackground.draw(canvas);

		canvas.save();
		canvas.rotate(leftAngle, scaleX(375), scaleY(150));
		leftSpeedIcon.draw(canvas);
		canvas.restore();

		canvas.save();
		canvas.rotate(rightAngle, scaleX(575), scaleY(145));
		rightSpeedIcon.draw(canvas);
		canvas.restore();

		canvas.save();
		canvas.rotate(directionAngle, scaleX(475), scaleY(95));
		directionIcon.draw(canvas);
		canvas.restore();

		batteryIcon.draw(canvas);
		gearIcon.draw(canvas);
	}

	/**
	 * Reverse (0) goes to first, first stays where it is, and higher gears drop one.
	 */
	@Override
	public void shiftDown() {
		if (gear < 0) {
			return;
		} else if (gear == 0) {
			gear = 1;
		} else if (gear <= 1) {
			return;
		} else {
			gear--;
		}

		int icon = gear > gearIcons.length - 1 ? gearIcons[1] : gearIcons[gear];

		gearIcon = null;
		gearIcon = context.getResources().getDrawable(icon);
		gearIcon.setBounds(scaleX(456), scaleY(149), scaleX(494), scaleY(187));

		AppState.INSTANCE.gear = gear;
	}

	@Override
	public void shiftUp() {
		if (gear < 4) {
			gear++;
		} else {
			return;
		}

		int icon = gear > gearIcons.length - 1 ? gearIcons[1] : gearIcons[gear];

		gearIcon = null;
		gearIcon = context.getResources().getDrawable(icon);
		gearIcon.setBounds(scaleX(456), scaleY(149), scaleX(494), scaleY(187));

		AppState.INSTANCE.gear = gear;
	}

	/**
	 * A running swing task picks up the new target on its next tick; otherwise a new one starts
	 * after 100 ms and moves 8 degrees every 50 ms.
	 */
	@Override
	public void setTargetAngle(int angle) {
		targetDirection = angle;

		if (needleTimer == null) {
			needleTimer = new Timer();
			needleTimer.schedule(new NeedleSwingTask(this), 100, 50);
		}
	}

	/**
	 * The level indexes batteryIcons, with 0 showing the unknown icon; anything above 6 shows the
	 * last one, so 9 maps to index 6.
	 */
	@Override
	public void setBatteryLevel(int level) {
		int batteryIcon = level > batteryIcons.length - 1 ? batteryIcons[batteryIcons.length - 1] : batteryIcons[level];

		this.batteryIcon = null;
		this.batteryIcon = context.getResources().getDrawable(batteryIcon);
		this.batteryIcon.setBounds(scaleX(460), scaleY(110), scaleX(490), scaleY(140));

        view.invalidate();
	}

	@Override
	public void release() {
        context = null;
        view = null;

		panelBackground.setCallback(null);
		rightSpeedIcon.setCallback(null);
		leftSpeedIcon.setCallback(null);
		directionIcon.setCallback(null);
		gearIcon.setCallback(null);
		batteryIcon.setCallback(null);

		panelBackground = null;
		rightSpeedIcon = null;
		leftSpeedIcon = null;
		directionIcon = null;
		gearIcon = null;
		batteryIcon = null;

		if (sweepTimer != null) {
			sweepTimer.cancel();
			sweepTimer = null;
		}

		if (needleTimer != null) {
			needleTimer.cancel();
			needleTimer = null;
		}
	}

	/**
	 * Clamps into 0 to 4 first (7 becomes 4, -1 becomes 0), so the icon lookup always indexes
	 * gearIcons directly.
	 */
	@Override
	public void setGear(int gear) {
		this.gear = gear;

		if (this.gear > 4) {
			this.gear = 4;
		}

		if (this.gear < 0) {
			this.gear = 0;
		}

		int icon = this.gear > gearIcons.length - 1 ? gearIcons[1] : gearIcons[this.gear];

		gearIcon = null;
		gearIcon = context.getResources().getDrawable(icon);
		gearIcon.setBounds(scaleX(456), scaleY(149), scaleX(494), scaleY(187));

		AppState.INSTANCE.gear = this.gear;

        view.invalidate();
	}

	/**
	 * Any earlier sweep timer is replaced, and the needles continue from their current angles and
	 * velocities. The first tick comes 200 ms after scheduling, after sweeping is set, and then
	 * one comes every 100 ms.
	 */
	@Override
	public void startSweep() {
		if (sweepTimer != null) {
			sweepTimer.cancel();
			sweepTimer = null;
		}

		sweepTimer = new Timer();
		sweepTimer.schedule(new GaugeSweepTask(this), 200, 100);

		sweeping = true;
	}

	/**
	 * The sweep timer keeps running: GaugeSweepTask sees sweeping false, eases both speed needles
	 * to zero and cancels itself. If no swing timer is running, one is started to bring the
	 * direction needle to 0.
	 */
	@Override
	public void stopSweep() {
		sweeping = false;
		targetDirection = 0;
		if (needleTimer == null) {
			needleTimer = new Timer();
			needleTimer.schedule(new NeedleSwingTask(this), 200, 50);
		}
	}

	/* both axes scale with the screen height */
	private int scaleX(int x) {
        // Multiplying before dividing keeps integer precision; at height 720, 286 becomes 429.
        return screenHeight * x / 480;
    }

	private int scaleY(int y) {
        return screenHeight * y / 480;
    }
}
