/*
 * Dashboard with one pointer on a wide panel, plus battery and gear icons, laid out in 800x480
 * reference coordinates that are scaled uniformly to fit the view. Gears 0 (reverse) to 6 pick
 * both the gear icon and the pointer's target angle, and every gear change is copied to
 * AppState.gear. startSweep and stopSweep flip the flag that the animation task reads on a timer
 * thread to move pointerAngle, which draw applies as a rotation.
 */
package com.lanvabex.carcontrol;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import java.util.Timer;

public class Lp700Gauge implements Dashboard{
	private static final int[] batteryIcons = {
		R.drawable.stat_sys_battery_unknown,
		R.drawable.stat_sys_battery_10,
		R.drawable.stat_sys_battery_20,
		R.drawable.stat_sys_battery_40,
		R.drawable.stat_sys_battery_60,
		R.drawable.stat_sys_battery_80,
		R.drawable.stat_sys_battery_100,
	};

	private static final int[] gearIcons = {
			R.drawable.gear_lp700_r,
			R.drawable.gear_lp700_1,
			R.drawable.gear_lp700_2,
			R.drawable.gear_lp700_3,
			R.drawable.gear_lp700_4,
			R.drawable.gear_lp700_5,
			R.drawable.gear_lp700_6
	};
	/**
	 * target angle of the pointer for each gear
	 */
	public static final int[] speedAngles = {
		85, 85, 110, 150, 190, 220, 250
	};

	private Context context;

	private int screenWidth;

	private int screenHeight;

	private double scale;

	private Drawable panelDrawable;

	private Drawable pointerDrawable;

	private Drawable gearDrawable;

	private Drawable batteryDrawable;

	/**
	 * Current gear, with 0 for reverse and 1 to 6 for forward gears; it indexes gearIcons and
	 * speedAngles, and the animation task reads it on its timer thread.
	 */
	int gearIndex;

	/**
	 * Pointer rotation in degrees, written by the animation task and applied unchanged in draw; at
	 * 0 the pointer stays as laid out.
	 */
	int pointerAngle;

	private View view;

	/**
	 * Per-tick step, grown by 2 while approaching the target and shrunk by 2, down to no less than
	 * 2, while returning.
	 */
	int pointerVelocity;

	private boolean ready;

	/**
	 * Last value passed to setBatteryLevel, including values above 6.
	 */
	private int batteryLevel;

	Timer animTimer;
	boolean animating;

	public Lp700Gauge(Context context, int width, int height, View v) {
		gearIndex = 1;
		pointerAngle = 0;
		ready = true;
		view = v;
		pointerVelocity = 0;
		batteryLevel = 0;
		init(context, width, height);
	}

	/**
	 * scales a coordinate of the 800x480 layout
	 */
	private int scaleX(int value) {
		// Both axes use the same factor, so the layout keeps its proportions.
		return (int) (value * scale);
	}

	private int scaleY(int value) {
		return (int) (value * scale);
	}

	final void invalidateView() {
		view.postInvalidate();
	}

	@Override
	public void shiftUp() {
		// Capped at gear 6; from reverse, a shift up goes to gear 1.
		if(gearIndex < 6) {
			gearIndex ++;
			int id;

			if(gearIndex > gearIcons.length - 1)
				id = gearIcons[1];
			else
				id = gearIcons[gearIndex];
			gearDrawable = null;
			gearDrawable = context.getResources().getDrawable (id);
			gearDrawable.setBounds(
				scaleX(495),
				scaleY(134),
				scaleX(546),
				scaleY(154)
			);
			AppState.INSTANCE.gear = gearIndex;
		}
	}

	@Override
	public void setTargetAngle(int angle) {

	}

	public void init(Context context, int width, int height) {
		this.context = context;
		screenWidth = width;
		screenHeight = height;
		scale = 1.0f;

		double scaleWidth = (double)screenWidth / 800.0f;
		double scaleHeight = (double)screenHeight / 480.0f;
		// need to consider scaling
		if(scaleWidth <= scaleHeight)
			scale = scaleWidth;
		else
			scale = scaleHeight;

		panelDrawable = context.getResources().getDrawable(R.drawable.panel_lp700);
		panelDrawable.setBounds(
			scaleX(253),
			scaleY(39),
			scaleX(445+253),
			scaleY(192+39)
		);

		pointerDrawable = context.getResources().getDrawable(R.drawable.pointer_lp700);
		pointerDrawable.setBounds(
			scaleX(466),
			scaleY(39),
			scaleX(466 + 18),
			scaleY(39 + 172)
		);

		/*
		 * the battery indicator
		 */
		batteryDrawable = context.getResources().getDrawable(R.drawable.stat_sys_battery_unknown);
		batteryDrawable.setBounds(
			scaleX(590),
			scaleY(160),
			scaleX(590+30),
			scaleY(160+30)
		);

		gearDrawable = context.getResources().getDrawable(R.drawable.gear_lp700_1);
		gearDrawable.setBounds(
			scaleX(495),
			scaleY(134),
			scaleX(546),
			scaleY(154)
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
		 * draw the pointer
		 */
		canvas.save();
		// The pointer turns about the scaled point (475, 125); save and restore keep the rotation
		// off the battery and gear icons drawn after it.
		canvas.rotate(pointerAngle + 0, scaleX(475), scaleY(125));
		pointerDrawable.draw(canvas);
		canvas.restore();

		batteryDrawable.draw(canvas);

		gearDrawable.draw(canvas);
	}

	@Override
	public void shiftDown() {
		int id;

		// From reverse, a shift down goes to gear 1, and from gear 1 it does nothing, so within
		// this class only setGear selects reverse.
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
			scaleX(495),
			scaleY(134),
			scaleX(546),
			scaleY(154)
		);
		AppState.INSTANCE.gear = gearIndex;
	}


	@Override
	public void setBatteryLevel(int value) {
		int id;

		// Values above 6 show the full icon, and 0 shows the unknown icon.
		if(value > batteryIcons.length - 1)
			id = batteryIcons[batteryIcons.length - 1];
		else
			id = batteryIcons[value];
		batteryLevel = value;
		batteryDrawable = null;
		batteryDrawable = context.getResources().getDrawable(id);
		batteryDrawable.setBounds(
			scaleX(590),
			scaleY(160),
			scaleX(590+30),
			scaleY(160+30)
		);
		view.invalidate();
	}

	@Override
	public void release() {
		context = null;
		view = null;
		panelDrawable = null;
		pointerDrawable = null;
		gearDrawable = null;
		batteryDrawable = null;
		if(animTimer != null){
			animTimer.cancel();
			animTimer = null;
		}
	}

	@Override
	public void setGear(int val) {
		gearIndex = val;
		// Clamped to 0..6 before the icon is chosen; for example, setGear(9) shows gear 6.
		if(gearIndex > 6)
			gearIndex = 6;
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
			scaleX(495),
			scaleY(134),
			scaleX(546),
			scaleY(154)
		);
		AppState.INSTANCE.gear = gearIndex;
		view.invalidate();
	}

	@Override
	public void startSweep() {
		if(animTimer != null){
			animTimer.cancel();
			animTimer = null;
		}
		// Replacing any earlier timer keeps one task driving the pointer; it first runs after 200
		// ms, then every 100 ms.
		animTimer = new Timer();
		animTimer.schedule(new Lp700AnimTask(this), 200, 100);
		animating = true;
	}

	@Override
	public void stopSweep() {
		// Only clears the flag; the task itself returns the pointer to zero and then cancels the
		// timer.
		animating = false;
	}
}
