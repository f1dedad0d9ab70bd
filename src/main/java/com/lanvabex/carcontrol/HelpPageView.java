/*
 * Three-page help screen. It draws a full-view background and a page image, with a Next button at
 * the bottom right and a Back button at the bottom left. Button rectangles come from a 1024x768
 * reference layout and are scaled to the view size once, in the constructor. A touch-down inside
 * Next or Back swaps the page image, changes page by one and redraws. Page 1 shows only Next, page
 * 3 only Back, and page 2 shows both.
 */
package com.lanvabex.carcontrol;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

public class HelpPageView extends View {

    public HelpPageView(Context context, int viewWidth, int viewHeight) {
        super(context);
        
        viewWidth_  = viewWidth;
        viewHeight_ = viewHeight;

        //original nextLeft = 940, nextTop = 670, nextRight = 1024, nextBottom = 768
        nextLeft_    = (viewWidth_*NEXT_LEFT)/REFENENCE_WIDTH;
        nextTop_     = (viewHeight_*NEXT_TOP)/REFENENCE_HEIGHT;
        // These reduce to the full view width and height, so Next always reaches the bottom-right
        // corner.
        nextRight_   = (viewWidth_*REFENENCE_WIDTH)/REFENENCE_WIDTH;
        nextBottom_  = (viewHeight_*REFENENCE_HEIGHT)/REFENENCE_HEIGHT;
        
        // Back spans reference x 0 to 98 and y 670 to 768; on a 2048x1536 view that is x 0 to 196,
        // y 1340 to 1536.
        backLeft_    = (viewWidth_*BACK_LEFT)/REFENENCE_WIDTH;
        backTop_     = (viewHeight_*BACK_TOP)/REFENENCE_HEIGHT;
        backRight_   = (viewWidth_*BACK_RIGHT)/REFENENCE_WIDTH;
        backBottom_  = (viewHeight_*BACK_BOTTOM)/REFENENCE_HEIGHT;
        
        // Both full-size drawables are bounded to the whole view.
        pageBackground = context.getResources().getDrawable(R.drawable.startup0);
        pageBackground.setBounds(0, 0, viewWidth_, viewHeight_);
        
        pageImage = context.getResources().getDrawable(R.drawable.help_page1);
        pageImage.setBounds(0, 0, viewWidth_, viewHeight_);

        nextButton = context.getResources().getDrawable(R.drawable.help_icon_next);
        nextButton.setBounds(nextLeft_, nextTop_, nextRight_, nextBottom_);
        
        backButton = context.getResources().getDrawable(R.drawable.help_icon_back);
        backButton.setBounds(backLeft_, backTop_, backRight_, backBottom_);

        paint = new Paint();
    }

    @Override
    protected void onDetachedFromWindow() {
    	
        // Drops the two full-size drawables when the view leaves its window; the button drawables
        // are kept.
        pageBackground = null;
        pageImage      = null;
              
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
    	pageBackground.draw(canvas);
    	pageImage.draw(canvas);

    	// Which buttons are drawn matches which ones onTouchEvent accepts: Next only below page 3,
    	// Back only above page 1.
    	if(page == 1)
    	     nextButton.draw(canvas);
    	else if(page == 3)
    		 backButton.draw(canvas);
    	else
    	{
    		nextButton.draw(canvas);
            backButton.draw(canvas);
    	}     		
    }

    public boolean onTouchEvent(MotionEvent motionevent) {
    	
        // Touch coordinates are in view pixels, the same space as the scaled button rectangles.
        float x = motionevent.getX();
        float y = motionevent.getY();
        
        switch (motionevent.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
            	
            	// Strict comparisons mean a touch exactly on a rectangle edge misses. The page < 3
            	// guard keeps Next inactive on the last page.
            	if(page < 3 && x < nextRight_ && x > nextLeft_ && y < nextBottom_ && y > nextTop_)
            	{
            		// The page < 3 guard means only cases 1 and 2 can run, so resource is always
            		// set to a real page.
            		int resource = 0;
            		switch(page)
            		{
            		case 1:
            			resource = R.drawable.help_page2;
            			break;
            		case 2:
            			resource = R.drawable.help_page3;
            			break;
            		case 3:
            			break;
            		}
            		
            		pageImage = null;
            		// A freshly loaded drawable needs its bounds set again, or it would draw with
            		// empty bounds.
            		pageImage     = getContext().getResources().getDrawable(resource);
                    pageImage.setBounds(0, 0, viewWidth_, viewHeight_);
            		
                    page++;
                    invalidate();
                    // Ends handling of this touch, so the Back check is not run against the page
                    // number that was just changed.
                    break;
            	}            	
            	if(page > 1 && x < backRight_ && x > backLeft_ && y < backBottom_ && y > backTop_)
            	{
            		// The page > 1 guard makes case 1 unreachable; pages 2 and 3 map back to pages
            		// 1 and 2.
            		int resource = 0;
            		switch(page)
            		{
            		case 1:
            			break;
            		case 2:
            			resource = R.drawable.help_page1;
            			break;
            		case 3:
            			resource = R.drawable.help_page2;
            			break;
            		}
            		
            		pageImage = null;
            		pageImage     = getContext().getResources().getDrawable(resource);
                    pageImage.setBounds(0, 0, viewWidth_, viewHeight_);
            		
                    page--;
                    invalidate();
            	}            	
        }
        // Returning true for every event, including ACTION_DOWN, keeps the rest of each gesture
        // coming to this view.
        return true;
    }
    
    Drawable pageBackground;
    Drawable pageImage;
    Drawable nextButton;
    Drawable backButton;
    
    private Paint    paint;
    
    /**
     * Reference layout: a position in these units times the view size, divided by the reference
     * size, gives pixels.
     */
    private final int NEXT_LEFT   = 940;
    private final int NEXT_TOP    = 670;
    private final int REFENENCE_WIDTH  = 1024;
    private final int REFENENCE_HEIGHT = 768;
	
    private final int BACK_LEFT   = 0;
    private final int BACK_TOP    = 670;
    private final int BACK_RIGHT  = 98;
    private final int BACK_BOTTOM = REFENENCE_HEIGHT;
    
	/**
	 * Current page, from 1 to 3; it starts at 1, and only the Next and Back touches change it.
	 */
	private int page = 1;
	
	private int viewWidth_;
	private int viewHeight_;
	private int nextLeft_;
	private int nextTop_;
	private int nextRight_;
	private int nextBottom_;
	
	private int backLeft_;
	private int backTop_;
	private int backRight_;
	private int backBottom_;
}
