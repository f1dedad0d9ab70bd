/*
 * Handles broadcasts for the start screen. When the adapter turns off, the activity closes. A
 * successful GATT connect stops the search dialog thread and timer, marks the car found with
 * lights on and opens the control screen for the reported address. A failed connect or a
 * disconnect clears the selected device, and a disconnect also clears carFound. Adapter states
 * other than on and off, and unknown actions, are only logged.
 */
package com.lanvabex.carcontrol;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// Receives Bluetooth adapter state and GATT connection broadcasts

class BluetoothStateReceiver
  extends BroadcastReceiver {
	
	BluetoothStateReceiver(StartAnimActivity argActivity) {		
		activity = argActivity;
	}

         public void onReceive(Context context, Intent intent)
     {
        String action = intent.getAction();
        if(BluetoothAdapter.ACTION_STATE_CHANGED.equals(action))
        {
        	// The new state is read from the activity's adapter, not from the intent's extra.
        	switch(activity.bluetoothAdapter.getState())
        	{
            // Turning on needs no action.
            case BluetoothAdapter.STATE_ON:
                break;

            case BluetoothAdapter.STATE_OFF:
        		activity.finish();
                break;

            default:
            	Logger.logEvent("Action STATE CHANGED not processed ");
            	break;
        	}            
        }
        else if("awv.android.ble.common.ACTION_GATT_CONNECTED".equals(action)) 
        {
            // A missing status extra defaults to GATT_FAILURE, so such an intent takes the failure
            // branch.
            int status = intent.getIntExtra("awv.android.ble.common.EXTRA_STATUS", BluetoothGatt.GATT_FAILURE);
            if ( status == BluetoothGatt.GATT_SUCCESS )
            {
            	//code to close the search dialog
            	if(activity.dismissThread != null && activity.dismissThread.isAlive())
            	{
            		// Interrupting makes the dismiss thread leave its polling loop and close the
            		// progress dialog. The reference is then cleared so it is not interrupted
            		// twice.
            		activity.dismissThread.interrupt();
        			activity.dismissThread = null;
        		}
        		
            	if(activity.timer != null)
            	{
            		// Cancelling the timer discards the pending search-timeout task, so "Car Not
            		// Found" is not shown after a successful connect.
            		activity.timer.cancel();
            		activity.timer = null;
            	}
            	
            	AppState.INSTANCE.carFound = true;
                AppState.INSTANCE.lightsOn = true;
            	String address = intent.getStringExtra("awv.android.ble.common.EXTRA_ADDRESS");
            	activity.openControlActivity(address);
        		Logger.logEvent("ACTION_GATT_CONNECTED ");
            }
            else
            {                
    			// A failed connect clears the selection and leaves carFound unchanged.
    			activity.selectedDevice = null;                    
            }                
        }
        else if("awv.android.ble.common.ACTION_GATT_DISCONNECTED".equals(action)) 
        {        
        	// A disconnect clears carFound and the selection but leaves lightsOn unchanged.
        	AppState.INSTANCE.carFound = false;
		    activity.selectedDevice = null;
    		Logger.logEvent("ACTION_GATT_DISCONNECTED ");
        }
        else
        {
        	Logger.logEvent("Unknown action: " + action);         
        }
     }

    final StartAnimActivity activity;
}
