/*
 * Contract for an on-screen control. It draws itself, reports whether it is visible, tests and
 * handles touch-downs at view coordinates, and reports a turn angle and a steering value. It also
 * has release and reset hooks.
 */
package com.lanvabex.carcontrol;

import android.graphics.Canvas;

public interface TouchDrawable
{
    public abstract void draw(Canvas canvas);

    public abstract boolean isVisible();

    public abstract void release();

    public abstract void reset();

    public abstract void onTouchDown(float x, float y);

    public abstract int getTurnAngle();

    public abstract int getSteering();

    public abstract boolean hitTest(float x, float y);
}
