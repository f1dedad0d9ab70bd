/*
 * Operations for the gauge display: drawing, gear shifts and battery level, the speed-needle
 * sweep, the direction-needle target, and releasing resources.
 */
package com.lanvabex.carcontrol;

import android.graphics.Canvas;

public interface Dashboard {

	public abstract void draw(Canvas canvas);

	public abstract void shiftDown();

	public abstract void shiftUp();

	public abstract void setBatteryLevel(int level);

	public abstract void setGear(int gear);
	
	public abstract void startSweep();
	
	public abstract void stopSweep();
	
	public abstract void setTargetAngle(int angle);

	public abstract void release();

}
