package com.lanvabex.carcontrol;

import android.graphics.Canvas;

/**
 * Implementers draw onto a Canvas and answer touches. hitTest reports whether a point falls
 * inside.
 */
public interface TouchDrawable
{
    public abstract void draw(Canvas canvas);

    public abstract boolean isVisible();

    public abstract void onResume();

    public abstract void reset();

    public abstract void onTouchDown(float f, float f1);

    public abstract int getWidth();

    public abstract int getHeight();

    public abstract boolean hitTest(float f, float f1);
}
