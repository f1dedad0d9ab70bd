/*
 * Turns a drawn wheel as a finger drags around its center. onTouchDown fixes an anchor, trackAngle
 * converts each later touch point into an angle from that anchor limited to 90 degrees either way,
 * and draw rotates the image by that angle, from which getTurnAngle and getSteering derive signed
 * values. reset starts a Handler loop, TouchWheelTick calling decayAngle every 50 ms, that returns
 * the wheel to center unless it is grabbed again.
 */
package com.lanvabex.carcontrol;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.View;

public class TouchWheel implements TouchDrawable {

	private int screenWidth;
	private int screenHeight;

	private Context context;
	private View view;
	
	/**
	 * Kept in 0–90 (a counterclockwise turn on screen) or 270–360 (clockwise), never strictly
	 * between.
	 */
	private volatile float angle;
	private volatile float lastAngle;

	/**
	 * Band of the last touch angle: 1 is 0–90, 2 is 90–270, 3 is 270–360, and 0 before any
	 * tracking.
	 */
	private int quadrant;
	/**
	 * True while the finger is past a limit and the wheel is pinned; cleared on crossing back over
	 * that same limit, and by decayAngle and reset.
	 */
	private boolean wrapped;

	private int centerX;
	private int centerY;

	private Drawable knob;
	private static final int[] wheelIcons = { R.drawable.drive_wheel_general,
			R.drawable.drive_wheel_general,
			R.drawable.drive_wheel_general,
			R.drawable.drive_wheel_general };
	
	private double scale;

	private int scaleX(int x) {
        return (int) (x * scale);
    }

	private int scaleY(int y) {
        return (int) (y * scale);
    }
	
	private float touchX;
	private float touchY;
	private float anchorX;
	private float anchorY;
	private double anchorAngle;

	/* control interface variables */
	private boolean pressed;

	protected Runnable tickRunnable = new TouchWheelTick(this);
	protected Handler handler = new Handler();

	private long tickDelay = 50; // milliseconds

	public TouchWheel(Context context, int width, int height, int index, View view) {
		pressed = false;
		this.view = view;
		setup(context, width, height, index);
	}

	private void setup(Context context, int width, int height, int index) {
		screenWidth = width;
		screenHeight = height;
		this.context = context;

        double scaleX = screenWidth / 800.0;
        double scaleY = screenHeight / 480.0;
        scale = (scaleX <= scaleY) ? scaleX : scaleY;
        
		centerX = scaleX(475);
		centerY = scaleY(265);

		knob = this.context.getResources().getDrawable(wheelIcons[index]);
		knob.setBounds(scaleX(223), scaleY(13), scaleX(727), scaleY(517));

        view.invalidate();
	}

	/**
	 * 50 steps to 30, 10, then 0; 300 steps to 320, 340, 360, then 0. Resetting wrapped and
	 * lastAngle makes later tracking start unpinned from the decayed angle.
	 */
	final void decayAngle() {
		if ((angle < 20) || (angle > 340)) {
			angle = 0;
		} else if (angle <= 90) {
			angle -= 20;
		} else if (angle >= 270) {
			angle += 20;
		}

		wrapped = false;
		lastAngle = angle;
		if (!pressed && angle != 0) {
			handler.postDelayed(tickRunnable, tickDelay);
		}

        view.invalidate();
	}

	/* methods required to implement TouchDrawable interface */

	@Override
	public void reset() {
		pressed = false;
		
		anchorX = centerX;
		touchX = centerX;
		anchorY = centerY;
		touchY = centerY;
		wrapped = false;
		
		handler.removeCallbacks(tickRunnable);
		handler.postDelayed(tickRunnable, tickDelay);

		AppState.INSTANCE.steering = 0;
		AppState.INSTANCE.driveState = 0;

		if (!AppState.INSTANCE.cruise && !AppState.INSTANCE.inCall) {
			AudioPlayerService.getInstance().setEngineState(2);
		}
	}

	/**
	 * The touch point becomes the anchor, so tracking restarts near 0 from where the finger lands,
	 * whatever angle the wheel showed.
	 */
	@Override
	public void onTouchDown(float x, float y) {
		pressed = true;
		
		anchorX = x;
		anchorY = y;

		if (AppState.INSTANCE.reverse) {
			AppState.INSTANCE.driveState = 2;
		} else {
			AppState.INSTANCE.driveState = 1;
		}

		AudioPlayerService.getInstance().setEngineState(3);
	}

	@Override
	public void draw(Canvas canvas) {
		canvas.save();
		canvas.rotate(-angle, centerX, centerY);
		knob.setAlpha(255);
		knob.draw(canvas);
		canvas.restore();
	}

	@Override
	public void release() {
        handler.removeCallbacks(tickRunnable);
        context = null;
        view = null;
        knob = null;
	}

	/**
	 * A hit lies inside a circle of diameter 520 layout units around the center, compared with
	 * squared distances; at scale 1.5 the radius is 390 pixels.
	 */
	@Override
	public boolean hitTest(float x, float y) {
		
		int radius = scaleX(520)/2;
		float hx = (x - centerX);
		float hy = (y - centerY);
		float r = hx * hx + hy * hy;
		
        return r <= (radius * radius);
	}

	@Override
	public boolean isVisible() {
		return pressed;
	}

	/**
	 * Angles from 270 up become negative, then are negated and clamped to ±75: 30 gives −30, 300
	 * gives 60, and 90 gives −75.
	 */
	@Override
	public int getTurnAngle() {
		int turnAngle = (int) ((angle >= 270) ? (angle - 360) : angle);
		turnAngle = -turnAngle;
		
		if(turnAngle > 75) {
			turnAngle = 75;
		}
		if(turnAngle < -75) {
			turnAngle = -75;
		}

		return turnAngle;
	}

	/**
	 * Uses the same signed angle with its sign kept, a ±10 dead zone, then (|a| − 5) / 5 capped at
	 * 16: 30 gives 5, −30 gives −5, and 90 gives 16.
	 */
	@Override
	public int getSteering() {
		int steering = (int) ((angle >= 270) ? (angle - 360) : angle);
		
		if (steering < 10 && steering > -10) {
			steering = 0;
		}
		else if (steering > 0) {
			steering = (steering - 5)/5;
			if(steering > 16) {
				steering = 16;
			}
		} else {
			steering = (steering + 5)/5;
			if(steering < -16) {
				steering = -16;
			}
		}

		return steering;
	}

	/**
	 * Points are measured about the center with y flipped, so atan2 angles grow counterclockwise;
	 * the anchor's angle is subtracted and the result wrapped into 0–360. An anchor straight above
	 * the center and a finger straight left of it give 180 − 90 = 90.
	 */
	public void trackAngle(float x, float y) {

		touchX = x;
		touchY = y;
		
		float horizontal = (touchX - centerX);
        float vertical = (centerY - touchY);
        
        // set the anchor angle
        float anchor_vertical = (centerY - anchorY);
        float anchor_horizontal = (anchorX - centerX);
        
        anchorAngle = Math.atan2(anchor_vertical,  anchor_horizontal);
      
        double quadCheckUp = (anchorAngle - Math.PI / 2);
        double quadCheckDown = (anchorAngle + Math.PI / 2);
        
        if(quadCheckUp < 0) {
        	quadCheckUp += 2 * Math.PI;
        }
        
        if(quadCheckDown > 2 * Math.PI) {
        	quadCheckDown -= 2 * Math.PI;
        }
        
        
        double touchAngle = Math.atan2(vertical, horizontal);

        if (anchorAngle < 0) {
            anchorAngle += 2 * Math.PI;
        }

        if (touchAngle < 0) {
        	touchAngle += 2 * Math.PI;
        }
        
        touchAngle -= anchorAngle;
        angle = (float) Math.toDegrees(touchAngle);

        if (angle < 0) {
            angle += 360;
        }

        // range checking on angle
        if ((angle >= 0) && (angle < 90)) {

            // Arriving from band 3, the old angle is kept for this event; from band 2, only a
            // wheel pinned at 90 is released. Within band 1, a pinned wheel ignores every angle
            // except exactly 0.
            if (quadrant == 3) {
                angle = lastAngle;
            } else if (quadrant == 2) {
                if (lastAngle == 90) {
                    wrapped = false;
                } else {
                    angle = lastAngle;
                }
            } else {
                if (wrapped && (angle != 0)) {
                    angle = lastAngle;
                }
            }
            
            quadrant = 1;
        } else if ((angle >= 90) && (angle <= 270)) {
            // First entry pins the wheel at the limit just crossed, 90 from band 1 or 270 from
            // band 3; a wheel already pinned, or one arriving from band 2 or 0, keeps its angle.
            if (quadrant == 1) {
                if (!wrapped) {
                    angle = 90;
                } else {
                    angle = lastAngle;
                }
                wrapped = true;
            } else if (quadrant == 3) {
                if (!wrapped) {
                    angle = 270;
                } else {
                    angle = lastAngle;
                }
                wrapped = true;
            } else {
                angle = lastAngle;
            }
            quadrant = 2;
        } else if ((angle > 270) && (angle < 360)) {
            // Mirrors band 1: from band 1 the old angle is kept, and from band 2 only a wheel
            // pinned at 270 is released.
            if (quadrant == 1) {
                angle = lastAngle;
            } else if (quadrant == 2) {
                if (lastAngle == 270) {
                    wrapped = false;
                } else {
                    angle = lastAngle;
                }
            } else {
                if (wrapped) {
                    angle = lastAngle;
                }
            }
            quadrant = 3;
        }
        
        lastAngle = angle;
	}

}
