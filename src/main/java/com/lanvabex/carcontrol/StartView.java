/*
 * Start screen view that draws a background and a foreground image and turns touch-downs into
 * actions. The Start button shows the search dialog and begins scanning, and two icons open the
 * info and help screens. Button rectangles are defined in an 800x480 design, scaled by one uniform
 * factor and shifted down by a vertical offset, all computed once in the constructor. With mode 0
 * the buttons start disabled; pressing Start disables them, and any window focus change enables
 * them again.
 */
package com.lanvabex.carcontrol;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

class StartView extends View {
	
	/**
	 * Lays out an 800x480 design scaled to fit the view. width and height are the view size in
	 * pixels, and mode only acts as a zero or non-zero switch.
	 */
	public StartView(StartAnimActivity activityStart, Context context, int width, int height, final int mode) {
	    super(context);

	    double v = 1.0;

	    // Design-space rectangles, in 800x480 units, for the Start, history and help buttons.
	    final int designLeftStart     = 310;
	    final int designTopStart      = 280;
	    final int designRightStart    = 487;
	    final int designBottomStart   = 450;
	    
	    final int designLeftHistory   = 100;
	    final int designTopHistory    = 300;
	    final int designRightHistory  = 240;
	    final int designBottomHistory = 435;
	    
	    final int designLeftHelp     = 550;
	    final int designTopHelp      = 300;
	    final int designRightHelp    = 685;
	    final int designBottomHelp   = 435;
	    
	    activity = activityStart;
	    context_ = context;
	    paint_ = new Paint();
	    viewWidth_ = width;
	    viewHeight_ = height;

	    v = 1.0;
	    // Takes the smaller of the width and height ratios so the whole design fits. For example,
	    // a 1280x800 view gives 1.6 against about 1.667, so the scale is 1.6.
	    if (viewWidth_ / 800.0 <= viewHeight_ / 480.0) {
	        v = viewWidth_ / 800.0;
	    } else {
	        v = viewHeight_ / 480.0;
	    }

	    scale_ = v;
	    // Only Y is centred. With scale 1.6 on a 1280x800 view, the design is 768 high, so offsetY
	    // is |800-768|/2 = 16. When height limits the scale instead, the design sits at the left
	    // edge.
	    offsetY_ = Math.abs(viewHeight_ - scaleY(480)) / 2;
	    // Example at scale 1.6 and offset 16: Start spans x 496 to 779 and y 464 to 736. The (int)
	    // cast truncates 487*1.6 = 779.2 to 779.
	    startLeft_ = scaleX(designLeftStart);
	    startTop_ = scaleY(designTopStart) + offsetY_;
	    startRight_ = scaleX(designRightStart);
	    startBottom_ = scaleY(designBottomStart) + offsetY_;
	    
	    historyLeft_   = scaleX(designLeftHistory);
	    historyTop_    = scaleY(designTopHistory) + offsetY_;
	    historyRight_  = scaleX(designRightHistory);
	    historyBottom_ = scaleY(designBottomHistory) + offsetY_;
	    
	    helpLeft_   = scaleX(designLeftHelp);
	    helpTop_    = scaleY(designTopHelp) + offsetY_;
	    helpRight_  = scaleX(designRightHelp);
	    helpBottom_ = scaleY(designBottomHelp) + offsetY_;
	    
	    Logger.logEvent(" HISTORY_ICON_RightPos:"+historyRight_+ " HISTORY_ICON_LeftPos:"+historyLeft_+ " HISTORY_ICON_BottomPos:"+historyBottom_+ " HISTORY_ICON_TopPos:"+historyTop_);
	    
	    // In mode 0 both layers are the same full-view image and buttonsEnabled_ keeps its default
	    // false. Otherwise the foreground covers only the scaled design area and the buttons are
	    // enabled.
	    if (mode == 0) {
	        backgroundDrawable_ = context.getResources().getDrawable(R.drawable.startup0);
	        backgroundDrawable_.setBounds(0, 0, viewWidth_, viewHeight_);
	        foregroundDrawable_ = context.getResources().getDrawable(R.drawable.startup0);
	        foregroundDrawable_.setBounds(0, 0, viewWidth_, viewHeight_);
	    } else {
	        backgroundDrawable_ = context.getResources().getDrawable(R.drawable.startup0);
	        backgroundDrawable_.setBounds(0, 0, viewWidth_, viewHeight_);

	        foregroundDrawable_ = context.getResources().getDrawable(R.drawable.startup11);
	        foregroundDrawable_.setBounds(scaleX(0), scaleY(0) + offsetY_, scaleX(800), scaleY(480) + offsetY_);
	        buttonsEnabled_ = true;
	    }
	}

	/**
	 * scaleX and scaleY apply the same factor and truncate toward zero; any offset is added by the
	 * caller.
	 */
	private int scaleX(int i) {
		return (int) (i * scale_);
	}

	private int scaleY(int i) {
		return (int) (i * scale_);
	}
        /**
         * Drops the drawables and the context once the view leaves its window.
         */
        protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        foregroundDrawable_ = null;
        backgroundDrawable_ = null;    
        context_ = null;
    }
        protected void onDraw(Canvas canvas)
    {
        Logger.logEvent("++ StartView: onDraw ++" + drawCounter_+ "t=" + (System.nanoTime()/1000000L));
        // The background is drawn first, so the foreground image covers it.
        backgroundDrawable_.draw(canvas);        
        foregroundDrawable_.draw(canvas);
    }

        public boolean onTouchEvent(MotionEvent motionevent)
    {
        float x = motionevent.getX();
        float y = motionevent.getY();
        switch(motionevent.getAction() & MotionEvent.ACTION_MASK)
        {
            case MotionEvent.ACTION_DOWN:
                // Touches are ignored while the buttons are disabled, that is, after Start is
                // pressed and until the next focus change.
                if(!buttonsEnabled_)
                {
                    Logger.logEvent("startViewButtonEnable-false");
                    break;
                }
                // if button enabled 
                //   check if corrdinates are within startapp image
                //   yes => start scanning, set "buttonsEnabled_" to false, pop up "scanning dialog box"
                //   no  => do nothing
                //else
                //   do nothing
                if(x < startRight_ && x > startLeft_ && y < startBottom_ && y > startTop_)
                {    	
                	// Disabled before showing the dialog and scanning, so repeated taps cannot
                	// start a second search.
                	buttonsEnabled_ = false; 
                    activity.showSearchDialog();
                    activity.startScan();                    
                    // Ends handling here, so a Start tap never also tests the history or help
                    // rectangles.
                    break;
                }
                
                // History and help are tested independently. Their design rectangles (x 100 to 240
                // and x 550 to 685) do not overlap, so at most one opens per touch.
                if(x < historyRight_ && x > historyLeft_
                		&& y < historyBottom_ && y > historyTop_)
                {
                	Intent intent = new Intent();	
                	intent.setClass(activity, InfoActivity.class);
                	activity.startActivity(intent);
                }
                if(x < helpRight_ && x > helpLeft_
                		&& y < helpBottom_ && y > helpTop_)
                {
                	Intent intent2 = new Intent();	
                	intent2.setClass(activity, HelpActivity.class);
                	activity.startActivity(intent2);
                }

                break;

            // Every other action, including the unlisted ones, is ignored.
            default:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
                break;
        }
        // Returning true for every event keeps the rest of each gesture coming to this view.
        return true;
    }

        public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        // Runs on both gaining and losing focus, so a dialog or another screen taking or returning
        // focus re-enables the buttons.
        buttonsEnabled_ = true;
    }

	final StartAnimActivity activity;

	private int drawCounter_ = 0;
	private boolean buttonsEnabled_;

   private Drawable backgroundDrawable_;
   private Drawable foregroundDrawable_; 	
   Paint paint_;
   private Context context_;
   private int viewWidth_;
   private int viewHeight_;

   /**
    * Uniform design-to-pixel factor, shared by X and Y so the design keeps its aspect ratio.
    */
   private double scale_;
   /**
    * Added to every scaled Y coordinate; X has no offset.
    */
   private int offsetY_;

   private int startLeft_;
   private int startTop_;
   private int startRight_;
   private int startBottom_;
   
   private int historyLeft_;
   private int historyTop_;
   private int historyRight_;
   private int historyBottom_;
   
   private int helpLeft_;
   private int helpTop_;
   private int helpRight_;
   private int helpBottom_;
   
}
