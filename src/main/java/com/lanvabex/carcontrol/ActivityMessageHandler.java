/*
 * Turns message code 0 into a "Car Not Found!!!!" toast on the owning start activity; any other
 * code does nothing beyond the normal Handler dispatch.
 */
package com.lanvabex.carcontrol;

import android.os.Handler;
import android.os.Message;

// Shows a toast when the car search times out
class ActivityMessageHandler extends Handler {
	
	ActivityMessageHandler(StartAnimActivity argActivity) {
			activity = argActivity;
		}

		/**
		 * The base dispatch runs first, so a message callback or handleMessage override still runs
		 * before the toast switch.
		 */
		public void dispatchMessage(Message message) {
		    super.dispatchMessage(message);
		    switch (message.what) {
		    default:
		        break;

		    case 0: // Timeout	        	
	        	activity.showToast("Car Not Found!!!!");
		        break;
		    }
		}        		     	        
		
		final StartAnimActivity activity;

}
