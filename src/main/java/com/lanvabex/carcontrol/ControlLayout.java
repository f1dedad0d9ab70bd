/*
 * A LinearLayout that passes connection, battery, panel, light and mode updates to the ViewControl
 * found inside its first child. That child is captured in onAttachedToWindow, so update calls made
 * before attachment do nothing. It also holds a linear-interpolated Scroller whose position
 * scrollStep copies into scrollOffset.
 */
package com.lanvabex.carcontrol;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.LinearLayout;
import android.widget.Scroller;

public class ControlLayout extends LinearLayout
{
  private View   contentView;
 
  protected int         scrollOffset       = 0;
  protected DrawerState panelState         = DrawerState.CLOSED;
  protected Scroller    scroller           = new Scroller(getContext(), new LinearInterpolator());
  protected Runnable    scrollRunnable     = new LayoutScrollRunnable(this);
  protected Handler     handler            = new Handler();

  /**
   * Copies the scroller's current x into scrollOffset and redraws; with repost true it schedules
   * scrollRunnable again after 20 ms, about 50 steps a second, so the caller decides when stepping
   * stops.
   */
  final void scrollStep( boolean repost )
  {
    scrollOffset = scroller.getCurrX();

    Logger.logError("scrollerOffset = "+scrollOffset);

    invalidate();

    if(repost)
      handler.postDelayed(scrollRunnable, 20L);
  }

  public ControlLayout(Context context) {
    super(context);
  }

  public ControlLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public ControlLayout(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public void updateMode() {
    if( contentView != null ) {
      ViewControl view = contentView.findViewById(R.id.view_control);
      view.rebuildControl();
    }
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();

    // Refreshes from AppState right after capturing the child, so a newly attached layout shows
    // the current connection and battery level even when they changed before attachment.
    contentView = getChildAt(0);
    
    setConnected(AppState.INSTANCE.carFound);
    setBatteryLevel(AppState.INSTANCE.batteryLevel);
    
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
	  return super.onTouchEvent(event);
  }

  
  public void setBatteryLevel(int newLevel){
	  // The ViewControl is looked up on each call rather than cached.
	  if( contentView != null ) {
		ViewControl view = contentView.findViewById(R.id.view_control);
	  	view.setBatteryLevel(newLevel);
	  }
	  
  }
  
  public void setCarPanel(int type){
	  if( contentView != null ) {
			ViewControl view = contentView.findViewById(R.id.view_control);
		  	view.rebuildPanel();
	  }
  }
  
  public void setConnected(boolean connected){
	  
	  if( contentView != null ) {
		ViewControl view = contentView.findViewById(R.id.view_control);
	    view.setConnected(connected);
	  }
	  
  } 

  public void setLightIconVisiblity(boolean light  ){
	  if( contentView != null ) {
			ViewControl view = contentView.findViewById(R.id.view_control);
			view.setLightIconVisiblity(light); 
	  }
  }
}
