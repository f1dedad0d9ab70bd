/*
 * Dashboard that draws a round panel, two pointers rotated about a shared pivot, a battery icon
 * and a gear icon, all placed from coordinates of a 480-pixel reference layout. Gear changes swap
 * the gear icon and copy the index into AppState.gear, and battery levels pick an icon from a
 * fixed table. startSweep and stopSweep toggle the flag that the animation task reads on a
 * background timer to move the pointer angles, which draw turns into canvas rotations.
 */
package com.lanvabex.carcontrol;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import java.util.Timer;

public class Fiat500Gauge implements Dashboard {
	private static final int[] batteryIcons = {
		R.drawable.stat_sys_battery_unknown,
		R.drawable.stat_sys_battery_10,
		R.drawable.stat_sys_battery_20,
		R.drawable.stat_sys_battery_40,
		R.drawable.stat_sys_battery_60,
		R.drawable.stat_sys_battery_80,
		R.drawable.stat_sys_battery_100,
	};

	/**
	 * Index 0 is reverse and 1 to 4 are forward gears. It shares its indexing with
	 * innerTargetAngles and outerTargetAngles.
	 */
	private static final int[] gearIcons = {
		R.drawable.gear_r,
		R.drawable.gear_1,
		R.drawable.gear_2,
		R.drawable.gear_3,
		R.drawable.gear_4
	};

	/**
	 * target angle of the inner pointer for each gear
	 */
	public static final int[] innerTargetAngles = {
		40, 40, 80, 150, 190
	};

	/**
	 * target angle of the outer pointer for each gear
	 */
	public static final int[] outerTargetAngles = {
		35, 35, 75, 140, 200
	};

	private Context context;

	private int baseWidth;

	private View view;

	private Drawable panelDrawable;

	private Drawable pointerInnerDrawable;

	private Drawable pointerOuterDrawable;

	private Drawable gearDrawable;

	private Drawable batteryDrawable;

	/**
	 * Gear on display, with 0 for reverse and 1 to 4 for forward gears; it indexes the icon and
	 * target-angle tables, and the animation task reads it on its timer thread.
	 */
	int gearIndex;

	/**
	 * Pointer angles in degrees, written by the animation task and read by draw, which subtracts
	 * 105 before rotating.
	 */
	int innerAngle;

	int outerAngle;

	/**
	 * Per-tick step sizes; the animation task grows them while approaching a target and shrinks
	 * them while returning to zero.
	 */
	int innerVelocity;

	int outerVelocity;

	Timer animTimer;
	/**
	 * True while sweeping toward the gear's targets; false makes the task wind the pointers back
	 * to zero and then stop its timer.
	 */
	boolean animating;

	public Fiat500Gauge(Context context, int width, int height, View v) {
		gearIndex = 1;
		innerAngle = 0;
		outerAngle = 0;
		innerVelocity = 0;
		outerVelocity = 0;
		view = v;
		init(context, width, height);
	}

	/**
	 * scales a coordinate of the 480 pixel layout
	 */
	private int scaleX(int value) {
		// Multiplies before dividing to keep integer precision; with a height of 720, scaleX(371)
		// is 720*371/480 = 556.
		return (baseWidth * value) / 480;
	}

	private int scaleY(int value) {
		return (baseWidth * value) / 480;
	}

	final void invalidateView() {
		view.postInvalidate();
	}

	@Override
	public void shiftUp() {
		// Capped at gear 4; from reverse (0), a shift up goes to gear 1.
		if(gearIndex < 4) {
			gearIndex ++;
			int id;

			if(gearIndex > gearIcons.length - 1)
				id = gearIcons[1];
			else
				id = gearIcons[gearIndex];
			gearDrawable = null;
			gearDrawable = context.getResources().getDrawable (id);
			gearDrawable.setBounds(
				scaleX(456),
				scaleY(149),
				scaleX(494),
				scaleY(187)
			);
			AppState.INSTANCE.gear = gearIndex;
		}
	}

	@Override
	public void setTargetAngle(int angle) {

	}

	public void init(Context context, int width, int height) {
		this.context = context;
		baseWidth = width;
		// the height overrides the width as scaling base
		baseWidth = height;
		panelDrawable = context.getResources().getDrawable(R.drawable.panel_fiat);
		panelDrawable.setBounds(
			scaleX(371),
			scaleY(41),
			scaleX(371+208),
			scaleY(41+208)
		);

		pointerInnerDrawable = context.getResources().getDrawable(R.drawable.fiat500_pointer_inner);
		pointerInnerDrawable.setBounds(
			scaleX(473),
			scaleY(81),
			scaleX(473+4),
			scaleY(81+139)
		);

		pointerOuterDrawable = context.getResources().getDrawable(R.drawable.fiat500_pointer_outer);
		pointerOuterDrawable.setBounds(
			scaleX(473),
			scaleY(55),
			scaleX(473+4),
			scaleY(55+191)
		);

		/*
		 * the battery indicator
		 */
		batteryDrawable = context.getResources().getDrawable(R.drawable.stat_sys_battery_unknown);
		batteryDrawable.setBounds(
			scaleX(460),
			scaleY(110),
			scaleX(460+30),
			scaleY(110+30)
		);

		gearDrawable = context.getResources().getDrawable(R.drawable.gear_1);
		gearDrawable.setBounds(
			scaleX(456),
			scaleY(149),
			scaleX(494),
			scaleY(187)
		);

		AppState.INSTANCE.gear = 1;
		view.invalidate();
	}

	@Override
	public void draw(Canvas canvas) {
		/*
		 * draw the panel
		 */
		panelDrawable.draw(canvas);

		/*
		 * draw the inner pointer
		 */
		canvas.save();
		// Both pointers turn about the same scaled pivot (475, 150); save and restore keep each
		// rotation from affecting what is drawn after it.
		canvas.rotate(innerAngle - 105, scaleX(475), scaleY(150));
		pointerInnerDrawable.draw(canvas);
		canvas.restore();

		/*
		 * draw the outer pointer
		 */
		canvas.save();
		canvas.rotate(outerAngle - 105, scaleX(475), scaleY(150));
		pointerOuterDrawable.draw(canvas);
		canvas.restore();

		batteryDrawable.draw(canvas);

		gearDrawable.draw(canvas);
	}

	@Override
	public void shiftDown() {
		int id;

		// Shifting down from reverse moves to gear 1, and from gear 1 it does nothing, so within
		// this class only setGear can select reverse.
		if(gearIndex < 0)
			return;
		if(gearIndex == 0)
			gearIndex = 1;
		else if(gearIndex > 1)
			gearIndex --;
		else
			return;
		if(gearIndex > gearIcons.length - 1)
			id = gearIcons[1];
		else
			id = gearIcons[gearIndex];
		gearDrawable = null;
		gearDrawable = context.getResources().getDrawable (id);
		gearDrawable.setBounds(
			scaleX(456),
			scaleY(149),
			scaleX(494),
			scaleY(187)
		);
		AppState.INSTANCE.gear = gearIndex;
	}

	@Override
	public void setBatteryLevel(int value) {
		int id;

		// Index 0 shows the unknown icon and 1 to 6 show rising levels; any value above 6 shows
		// the full icon.
		if(value > batteryIcons.length - 1)
			id = batteryIcons[batteryIcons.length - 1];
		else
			id = batteryIcons[value];
		Logger.logWarning(String.format("Battery lev = %d", value));
		batteryDrawable = null;
		batteryDrawable = context.getResources().getDrawable(id);
		batteryDrawable.setBounds(
			scaleX(460),
			scaleY(110),
			scaleX(460+30),
			scaleY(110+30)
		);

		view.invalidate();
	}

	@Override
	public void release() {
		context = null;
		panelDrawable = null;
		pointerInnerDrawable = null;
		pointerOuterDrawable = null;
		gearDrawable = null;
		batteryDrawable = null;
		if(animTimer != null){
			animTimer.cancel();
			animTimer = null;
		}
	}

	@Override
	public void setGear(int val) {
		// Out-of-range gears are clamped to 0..4 before the icon is chosen; for example,
		// setGear(7) shows gear 4.
		gearIndex = val;
		if(gearIndex > 4)
			gearIndex = 4;
		if(gearIndex < 0)
			gearIndex = 0;
		int id;

		if(gearIndex > gearIcons.length - 1)
			id = gearIcons[1];
		else
			id = gearIcons[gearIndex];
		gearDrawable = null;
		gearDrawable = context.getResources().getDrawable (id);
		gearDrawable.setBounds(
			scaleX(456),
			scaleY(149),
			scaleX(494),
			scaleY(187)
		);
		AppState.INSTANCE.gear = gearIndex;
	}

	@Override
	public void startSweep() {
		// Cancelling any earlier timer keeps a single task driving the angles; the first tick
		// comes after 200 ms, then one every 100 ms.
		if(animTimer != null){
			animTimer.cancel();
			animTimer = null;
		}
		animTimer = new Timer();
		animTimer.schedule(new Fiat500AnimTask(this), 200, 100);
		animating = true;
	}

	@Override
	public void stopSweep() {
		// The timer keeps running after this; the task returns the pointers to zero and cancels
		// the timer there.
		animating = false;
	}
}
