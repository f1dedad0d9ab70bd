/*
 * Custom view for the driving screen: draws a background, gear box, gear lever, reverse, light and
 * brake buttons, a dashboard gauge and a steering control, and turns touches into shared AppState
 * flags read by ControlWriteThread. The layout is designed for 800 by 480 and scaled uniformly by
 * the smaller of the width and height ratios. setup builds the gauge from AppState.carId and the
 * control from AppState.controlMode, then the scale and the drawables. In onTouchEvent one pointer
 * at a time holds the control, tracked by controlPointerId, while other pointers press the
 * buttons. The setDrawable methods swap the button images that onDraw paints.
 */
package com.lanvabex.carcontrol;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

public class ViewControl extends View
{
    /**
     * Gauge for the chosen car, built by rebuildPanel or setCarPanel.
     */
    Dashboard panelPainter;
    /**
     * Steering control from rebuildControl; its hitTest, turn angle and steering value drive
     * onTouchEvent.
     */
    TouchDrawable controlHandler;
    
    /**
     * Design canvas size: every hard-coded coordinate in this class is in this 800 by 480 space.
     */
    private final int designHeight = 480;
    private final int designWidth = 800;
    private int viewHeight;
    private int viewWidth;

    /**
     * Pixels per design unit, the smaller of the two ratios so the whole layout fits. Example: a
     * 1920 by 1080 view gives 2.4 and 2.25, so scale is 2.25.
     */
    private double scale;
    /**
     * Gear-up rectangle in pixels, from design 30,210 to 145,275; the hit tests compute the same
     * bounds through scaleX and scaleY.
     */
    private int gearLeft;
    private int gearUpTop;
    private int gearRight;
    private int gearUpBottom;

    private int gearDownLeft;
    private int gearDownTop;
    private int gearDownRight;
    private int gearDownBottom;

    private Drawable backgroundDrawable;
    private Drawable gearDrawable;
    private Drawable gearBoxDrawable;
    private Drawable brakeDrawable;
    private Drawable lightDrawable;
    private Drawable reverseDrawable;
    private Drawable cruiseDrawable;

    private Paint paint = new Paint();

    private int gearMode=1;
    /**
     * Pointer id holding the control, with 0xff meaning none. Only the pointer that claimed it
     * steers, and lifting that pointer releases the control.
     */
    private int controlPointerId = 0xff;
    private boolean connected = false;
    /**
     * Sizes the layout from the whole default display, not from the space the view is laid out in.
     */
    public ViewControl(Context context)
    {
        super(context);
        //画面サイズを取得
        Display display = ( (WindowManager) context.getSystemService(Context.WINDOW_SERVICE) ).getDefaultDisplay();
        //画面を設定
        setup(context, display.getWidth(), display.getHeight() );
    }

    /**
     * Constructor used when the view is inflated from a layout; it runs the same setup.
     */
    public ViewControl( Context context, AttributeSet attributeset)
    {
        super(context, attributeset);
        //画面サイズを取得
        Display display = ( (WindowManager) context.getSystemService(Context.WINDOW_SERVICE) ).getDefaultDisplay();
        //画面を設定
        setup(context, display.getWidth(), display.getHeight() );
    }

    public ViewControl( Context context, AttributeSet attributeset, int i)
    {
        super(context, attributeset, i);
        //画面サイズを取得
        Display display = ( (WindowManager) context.getSystemService(Context.WINDOW_SERVICE) ).getDefaultDisplay();
        //画面を設定
        setup(context, display.getWidth(), display.getHeight() );
    }

    //scaling code 
    private int scaleX(int x )
    {
        // Truncates toward zero: with scale 2.25, 145 gives 326.
        return (int)(x * scale);
    }

    //scaling code 
    private int scaleY( int y )
    {
        return (int)(y * scale);
    }


    private boolean isOnGearUp(float x, float y) {
        // Bounds are exclusive. With scale 2.25, x must lie between 67 and 326 and y between 472
        // and 618.
        return x< scaleX(145) && x > scaleX(30) && y< scaleY(275) && y > scaleY(210);
    }

    private boolean isOnGearDown(float x, float y) {
        return x< scaleX(145) && x > scaleX(30) && y< scaleY(370) && y > scaleY(320);
    }

    private boolean isOnBrake( float x, float y )
    {
        // Anything below design y 384 counts, down to the bottom edge.
        return x < scaleX(118)&& y > scaleY(384);
    }

    private boolean isOnReverse( float x, float y )
    {
        return x > scaleX(140) && x< scaleX(202) &&  y > scaleY(389) &&  y< scaleY(451);
    }
    
    private boolean isOnLight( float x, float y )
    {
        return x > scaleX(50) && x< scaleX(112) &&  y > scaleY(137) &&  y< scaleY(199);
    }

    private boolean isOnCruise( float x, float y )
    {
        // Anchored to the right edge by an unscaled 20 pixel margin. Example with width 1920 and
        // scale 2.25: x above 1765 and y below 155.
        return x > ( viewWidth - 20 - scaleX(60) ) && y < scaleY(60) + 20;
    }

	//把握したControlホィールの指数が返す
    private int getControlTouchPtrId()
    {
    	Logger.logWarning("getControlTouchPtrId - controlTouchPtrId = " + controlPointerId );
        return controlPointerId;
    }

    /**
     * controlMode 0 builds a TouchWheel and 1 a SteeringWheel. Any other value leaves controlHandler
     * null.
     */
    public void rebuildControl()
    {
        // The old control is released before a new one replaces it.
        if ( controlHandler !=null )
        {
        	controlHandler.release();
            controlHandler = null;
        }

        switch(AppState.INSTANCE.controlMode)
        {
            case 0:
            	controlHandler = new TouchWheel( getContext(), viewWidth, viewHeight, AppState.INSTANCE.carId,this);
            	break;
            case 1:
                controlHandler = new SteeringWheel(getContext(), viewWidth, viewHeight,this);
            	break;
            default:
        }
    }
    
    public void setup( Context context, int width, int height)
    {
    	Logger.logWarning("ViewControlSteering+++ H:" + height + "+++ W:" + width );

        setFocusable(true);
        setFocusableInTouchMode(true);
        
        viewHeight = height;
        viewWidth = width;
        // Both run before scale is computed and receive the raw pixel size.
        rebuildPanel();
        rebuildControl();
        
        //小さい比例尺により、描き切る
        scale = 1.0;
        // scale must be set before the drawable setters below, which place their images through
        // scaleX and scaleY.
        double h_scale = viewWidth / (double) designWidth;
        double v_scale = viewHeight / (double) designHeight;
        if (h_scale <= v_scale) {
            scale = h_scale;
        } else {
            scale = v_scale;
        }

        gearLeft = (int) (scale * 30);
        gearUpTop = (int) (scale * 210);
        gearRight = (int)  (scale * 145);
        gearUpBottom = (int)  (scale * 275);

        gearDownLeft = (int) (scale * 30);
        gearDownTop = (int)(scale * 320);
        gearDownRight = (int) (scale * 145);
        gearDownBottom = (int)  (scale * 370);
 
        backgroundDrawable = context.getResources().getDrawable(R.drawable.background);
        backgroundDrawable.setBounds(0, 0, viewWidth, viewHeight);
        
        gearBoxDrawable =  context.getResources().getDrawable(R.drawable.gear_box);
        gearBoxDrawable.setBounds(scaleX(32), scaleY(235), scaleX(152),scaleY(361));

        setDrawableReverse(AppState.INSTANCE.reverse);
        setDrawableCruise(AppState.INSTANCE.cruise);
        // The gear image starts at neutral whatever the state.
        setDrawableGear(0);
        setDrawableBrake(AppState.INSTANCE.braking);
        setDrawableLight(AppState.INSTANCE.lightsOn);
        paint.setStrokeWidth(15);
    }

    //rebuild board
    public void rebuildPanel()
    {
        // Any carId outside 0 to 3 leaves panelPainter null.
        if ( panelPainter !=null )
        {
            panelPainter.release();
            panelPainter = null;
        }

        switch(AppState.INSTANCE.carId)
            {
                case 0:
                    panelPainter = new Fiat500Gauge( getContext(), viewWidth, viewHeight, this );
                    break;
                case 1:
                case 2:
                    panelPainter = new DashboardView( getContext(), viewWidth, viewHeight, this );
                    break;
                case 3:
                    panelPainter = new Lp700Gauge( getContext(), viewWidth, viewHeight, this );
                    break;
                default:
            }
    }

   	@Override
   	protected void onDetachedFromWindow()
   	{
   		super.onDetachedFromWindow();
        Logger.logWarning("onDetachedFromWindow");

    	// Detaches each drawable's callback, then drops the drawables, gauge and control.
    	backgroundDrawable.setCallback(null);
        gearDrawable.setCallback(null);
        gearBoxDrawable.setCallback(null);
        brakeDrawable.setCallback(null);
        lightDrawable.setCallback(null);
        reverseDrawable.setCallback( null );
        cruiseDrawable.setCallback( null );

        backgroundDrawable = null;
        gearDrawable = null;
        gearBoxDrawable = null;
        brakeDrawable = null;
        lightDrawable = null;
        reverseDrawable = null;
        cruiseDrawable = null;

        panelPainter.release();
        controlHandler.release();

        panelPainter = null;
        controlHandler = null;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
    	//invalidate()を呼んだ時に、onDraw()が呼ばれる
        canvas.save();
        // Paint order sets the stacking: background at the bottom, then gear box, lever and
        // buttons, with the gauge and control on top.
        backgroundDrawable.draw(canvas);
        gearBoxDrawable.draw(canvas);
        gearDrawable.draw(canvas);
        reverseDrawable.draw(canvas);
        lightDrawable.draw(canvas);
        brakeDrawable.draw(canvas);
        panelPainter.draw(canvas);
        controlHandler.draw(canvas);
    }
    
   	@Override
   	public void onStartTemporaryDetach()
   	{
   		super.onStartTemporaryDetach();
        Logger.logWarning("onStartTemporaryDetach");
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent motionevent)
    {
        float x = motionevent.getX();
        float y = motionevent.getY();
        // touchX and touchY come from the action index, so they belong to the pointer that changed,
        // not to the first pointer.
        float touchX = motionevent.getX(motionevent.getActionIndex());
        float touchY = motionevent.getY(motionevent.getActionIndex());
        int  pointerId=  motionevent.getPointerId( motionevent.getActionIndex() );

        // ACTION_MASK strips the pointer index bits, so POINTER_DOWN and POINTER_UP match for any
        // pointer.
        switch (motionevent.getAction() & MotionEvent.ACTION_MASK)
        {
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second or later finger. There is no break, so it falls through to the
                // ACTION_DOWN handling with this pointer's point and id.
                Logger.logWarning("MotionEvent.ACTION_POINTER_DOWN");
                touchX = motionevent.getX(motionevent.getActionIndex());
                touchY = motionevent.getY(motionevent.getActionIndex());

                pointerId=  motionevent.getPointerId( motionevent.getActionIndex() );
                Logger.logWarning("MotionEvent.ACTION_POINTER_DOWN x =" + touchX + ",y =" + touchY + "id=" + pointerId);

            case MotionEvent.ACTION_DOWN:
            	//Hit detection
                if(getControlTouchPtrId() == 0xff)
                {
            		// The control can be claimed only while no pointer holds it. The first pointer
            		// whose touch passes hitTest becomes the control pointer and starts the gauge
            		// sweep.
            		Logger.logWarning("On Controllor ");

            		if ( controlHandler instanceof SteeringWheel )
            		{
                        if ( controlHandler.hitTest( touchX, touchY ) )
                        {
                        	//get controller pointer id
                            if ( controlPointerId == 0xff )
                            {
                                controlPointerId =  pointerId;
                            }

                            controlHandler.onTouchDown( touchX, touchY );
                        	panelPainter.startSweep();
                        }
            		}
            		else if ( controlHandler instanceof TouchWheel )
            		{
                        if ( controlHandler.hitTest( touchX, touchY ) )
                        {
                        	//get controller pointer id
                            if ( controlPointerId == 0xff )
                            {
                                controlPointerId =  pointerId;
                            }

                            controlHandler.onTouchDown( touchX, touchY );
                        	panelPainter.startSweep();
                        }
            		}
                }
                
                // The button tests below run independently for the same point, so one touch can
                // trigger more than one where areas overlap.
                if (isOnGearUp(touchX, touchY))
                {
                    //Control up
                    panelPainter.shiftUp();
                    // Shifting clears reverse. driveState becomes 1 only while a pointer holds the
                    // wheel.
                    AppState.INSTANCE.reverse = false;
                    if(controlPointerId != 0xff)
                        AppState.INSTANCE.driveState = 1;
                    setDrawableReverse(AppState.INSTANCE.reverse);
                    setDrawableGear(1);
                    Logger.logWarning("isOnGearUp");
                    invalidate(30, 210, 145, 275);
                }
                if (isOnGearDown(touchX, touchY))
                {
                    //Control down
                    panelPainter.shiftDown();
                    AppState.INSTANCE.reverse = false;
                    if(controlPointerId != 0xff)
                        AppState.INSTANCE.driveState = 1;
                    setDrawableReverse(AppState.INSTANCE.reverse);
                    setDrawableGear(2);
                    Logger.logWarning("isOnGearDown");
                    invalidate(30, 320, 145, 370);
                }
                if (isOnBrake(touchX, touchY))
                {
                    // While braking is set, ControlWriteThread sends 0x00 as the first value.
                    AppState.INSTANCE.braking = true;
                    setDrawableBrake(AppState.INSTANCE.braking);
                    // Engine state 2 on a brake press; lifting another finger while the control is
                    // held sets 3.
                    AudioPlayerService.getInstance().setEngineState(2);
                    panelPainter.stopSweep();
                    Logger.logWarning("isOnBrake");
                }
                // Each tap flips lightsOn, and ControlWriteThread sends the new lights byte on its
                // next pass.
                if (isOnLight( touchX, touchY ))
                {
                	//Lighting
                    if ( AppState.INSTANCE.lightsOn )
                        AppState.INSTANCE.lightsOn = false;
                    else
                        AppState.INSTANCE.lightsOn = true;

                    setDrawableLight(AppState.INSTANCE.lightsOn);
                }
                if (isOnReverse(touchX, touchY))
                {
                    // Reverse is ignored while cruise is on. Each tap flips reverse. When the
                    // control is visible, driveState follows as 2 for reverse and 1 otherwise.
                    if(!AppState.INSTANCE.cruise)
                    {
                        if (!AppState.INSTANCE.reverse)
                        {
                            AppState.INSTANCE.reverse = true;
                            if(controlHandler.isVisible())
                            	AppState.INSTANCE.driveState = 2;
                            // Gauge gear 0 while reversing, 1 when going forward again.
                            panelPainter.setGear(0);
                        }
                        else
                        {
                            AppState.INSTANCE.reverse = false;
                            if(controlHandler.isVisible())
                            	AppState.INSTANCE.driveState = 1;
                            gearMode = 1;
                            panelPainter.setGear(1);
                        }
                        setDrawableReverse(AppState.INSTANCE.reverse);
                    }
                }

                isOnCruise(touchX, touchY);

                invalidate();
                break;

            case MotionEvent.ACTION_UP:
                Logger.logWarning("MotionEvent.ACTION_UP");
                // Only the finger holding the control releases it: steering resets, the gauge
                // returns to 0, and the car keeps driving (driveState 1) only under cruise.
                if (pointerId == getControlTouchPtrId())
                {
            		//画面の離す場合、ポインターIDを解除する
                	controlPointerId = 0xff;
                    controlHandler.reset();
                    panelPainter.setTargetAngle(0);
                    if(AppState.INSTANCE.cruise)
                        AppState.INSTANCE.driveState = 1;
                    else
                    {
                        AppState.INSTANCE.driveState = 0;
                        panelPainter.stopSweep();
                    }
                }
                else
                {
                	//Cancel braking
                    AppState.INSTANCE.braking = false;
                    // Any other finger lifting ends braking, whether or not it was on the brake.
                    // If the control is still held, engine state 3 and the sweep resume.
                    setDrawableBrake(AppState.INSTANCE.braking);
                    setDrawableGear(0);
                    if(controlPointerId != 0xff)
                    {
                        AudioPlayerService.getInstance().setEngineState(3);
                        panelPainter.startSweep();
                    }
                }
                invalidate();
                break;
                
            case MotionEvent.ACTION_MOVE:
                //画面が二つ以上のタッチが同時に判定する
                //各ポインターインデックスを把握して
                for ( int i=0; i < motionevent.getPointerCount(); i++ )
                {
                	// ACTION_MOVE carries every pointer, so the loop picks the one holding the
                	// control by id and ignores the rest.
                	float tx = motionevent.getX(i);
                	float ty = motionevent.getY(i);

                   // A TouchWheel updates its angle from the pointer position here. Either kind
                   // then reports its turn angle to the gauge and its steering value to AppState.
                   if ( motionevent.getPointerId( i ) == getControlTouchPtrId() )
                   {
                	   if ( controlHandler instanceof TouchWheel )
                       {
                           //Track angle
                       	( (TouchWheel) controlHandler).trackAngle( tx, ty );
                       }
                       else if ( controlHandler instanceof SteeringWheel )
                	   {
                       }
                	   //ControlHandler左右に動いた角度取得
                	   int angle = controlHandler.getTurnAngle();
                       //set gauge target angle
                       panelPainter.setTargetAngle( angle );
                       int steering =controlHandler.getSteering();
                       // ControlWriteThread uses only the sign of steering: 0 sends 0x00, a
                       // negative value 0x01, a positive value 0x81.
                       AppState.INSTANCE.steering = steering;
                   }
                }

                invalidate();
                break;

            case MotionEvent.ACTION_CANCEL:
                // The gesture was cancelled: the control is released and braking cleared as on a
                // lift, and the gauge stops sweeping.
                controlPointerId  =0xff;
                AppState.INSTANCE.braking=false;
                setDrawableBrake(AppState.INSTANCE.braking);
                setDrawableGear(0);
                controlHandler.reset();
                panelPainter.setTargetAngle( 0 );
                panelPainter.stopSweep();
                invalidate();
                break;

            case MotionEvent.ACTION_POINTER_UP:
                Logger.logWarning("MotionEvent.ACTION_POINTER_UP");
                // Same handling as ACTION_UP, for a pointer that isn't the last one down.
                if (pointerId == getControlTouchPtrId())
                {
            		//画面の離す場合、ポインターIDを解除する
                	controlPointerId = 0xff;
                    controlHandler.reset();
                    panelPainter.setTargetAngle(0);
                    if(AppState.INSTANCE.cruise)
                        AppState.INSTANCE.driveState = 1;
                    else
                    {
                        AppState.INSTANCE.driveState = 0;
                        panelPainter.stopSweep();
                    }
                }
                else
                {
                	//Cancel braking
                    AppState.INSTANCE.braking = false;
                    setDrawableBrake(AppState.INSTANCE.braking);
                    setDrawableGear(0);
                    if(controlPointerId != 0xff)
                    {
                        AudioPlayerService.getInstance().setEngineState(3);
                        panelPainter.startSweep();
                    }
                }
                invalidate();
                break;
        }
        return true;
    }

    @Override
    public void onWindowFocusChanged(boolean focus)
    {
        super.onWindowFocusChanged(focus);
        Logger.logWarning("onWindowFocusChanged = " + focus);
    }

    public void setBatteryLevel(int i)
    {
    	// panelPainter is null for an unknown car id or after detaching.
    	if ( panelPainter != null )
        	panelPainter.setBatteryLevel(i);
    }

    //選択した車輛判断
    public void setCarPanel(int mode)
    {
        // Same mode mapping as rebuildPanel, but taken from the argument rather than
        // AppState.carId.
        if ( panelPainter !=null)
        {
        	panelPainter.release();
        	panelPainter = null;
        }
        switch(mode)
        {
        	case 0:
                panelPainter = new Fiat500Gauge( getContext(), viewWidth, viewHeight, this);
                break;
            case 1:
            case 2:
                panelPainter = new DashboardView( getContext(), viewWidth, viewHeight, this);
                break;
        	case 3:
                panelPainter = new Lp700Gauge( getContext(), viewWidth, viewHeight,this );
                break;
            default:
        }
    }
    
    //車輛との接続状態
    public void setConnected(boolean flag)
    {
        connected = flag;
        invalidate();
    }

    /**
     * Loads a fresh drawable on each call; the new image shows on the next onDraw.
     */
    protected void setDrawableBrake(boolean tap)
    {
        brakeDrawable = null;
        if(tap)
            brakeDrawable = getResources().getDrawable(R.drawable.break_pressed);
        else
            brakeDrawable = getResources().getDrawable(R.drawable.break_normal);

        // The image starts at x 45, while isOnBrake accepts any x below 118, so the touch area
        // reaches the left edge.
        brakeDrawable.setBounds( scaleX( 45), scaleY( 384), scaleX( 118 ), scaleY( 456 ));
    }

    protected void setDrawableCruise(boolean mode)
    {
        //cruise
        cruiseDrawable = null;
        int drawableId = mode?R.drawable.cruise_on : R.drawable.cruise_off;
        cruiseDrawable = getResources().getDrawable(drawableId);
        cruiseDrawable.setBounds(scaleX(48), scaleY(58), scaleX(115), scaleY(125));
    }

    /**
     * Mode 1 shows gear_up, 2 shows gear_down, and any other value shows the neutral image.
     */
    protected void setDrawableGear(int mode)
    {
        gearDrawable = null;

        switch(mode)
        {
            case 1:
                gearDrawable = getResources().getDrawable(R.drawable.gear_up);
                break;
            case 2:
                gearDrawable = getResources().getDrawable(R.drawable.gear_down);
                break;
            default:
                gearDrawable = getResources().getDrawable(R.drawable.gear_normal);
                break;
        }
        gearDrawable.setBounds(scaleX(49), scaleY(216), scaleX(110), scaleY(381));
    }

    protected void setDrawableLight(boolean mode )
    {
        lightDrawable = null;
        int drawableId = mode?R.drawable.light_on : R.drawable.light_off;
        lightDrawable = getResources().getDrawable(drawableId);
        lightDrawable.setBounds( scaleX(50), scaleY(137), scaleX(112), scaleY(199));
    }

    protected void setDrawableReverse(boolean mode)
    {
        reverseDrawable = null;
        int drawableId = mode ? R.drawable.reverse_on : R.drawable.reverse_off;
        reverseDrawable = getResources().getDrawable(drawableId);
        reverseDrawable.setBounds( scaleX(140), scaleY(389) , scaleX(202), scaleY(451));
    }
    
    public void setLightIconVisiblity( boolean flag  )
    {
       invalidate();
    }
 }
