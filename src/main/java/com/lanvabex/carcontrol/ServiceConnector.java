/*
 * Receives bind callbacks for the audio and Bluetooth LE services and routes them by component
 * class name. The matching binder is cast to get the service, which is stored on the start
 * activity and initialized. If initialization fails, the activity finishes. On disconnect, the
 * matching activity field is set to null.
 */
package com.lanvabex.carcontrol;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

class ServiceConnector
    implements ServiceConnection {
		
		ServiceConnector(StartAnimActivity argActivity)	{			
			activity = argActivity;
		}

		public void onServiceConnected(ComponentName className, IBinder service)
		{
			Logger.logEvent("ServiceConnection - ComponentName = " + className.getClassName() + ", service = " +  service.getClass());
			// A substring test on the class name decides the branch. A name that contains neither
			// service name is only logged.
			if(className.getClassName().indexOf("AudioPlayerService") != -1)
			{
				Logger.logEvent("ServiceConnection mAudioPlayerService binded");	
				// The cast needs the binder to be the in-process AudioPlayerBinder; any other
				// binder type would throw ClassCastException here.
				activity.audioService = ((AudioPlayerBinder) service).getService();
				if(!activity.audioService.initialize())
				{
					Logger.logEvent("Unable to initialize mAudioPlayerService");
					activity.finish();
				}	
				else				
				{			
					// Playback starts enabled or disabled according to AppState.startVisible at
					// bind time.
					activity.audioService.setPlayEnabled(AppState.INSTANCE.startVisible);					
				}	
			}
			else if(className.getClassName().indexOf("BluetoothLeService") != -1)
			{				      		
				// The same rule applies here: the binder must be the in-process BluetoothLeBinder.
				activity.leService = ((BluetoothLeBinder) service).getService();			
				if (!activity.leService.initialize()) 
				{
					Logger.logEvent("Unable to initialize BluetoothLeService");
					activity.finish();
				}                
			}                
			
		}

		public void onServiceDisconnected(ComponentName className)
		{			
			// The two checks are independent, so each one clears only its own field.
			if(className.getClassName().indexOf("AudioPlayerService") != -1)
				activity.audioService = null;
			if(className.getClassName().indexOf("BluetoothLeService") != -1)
				activity.leService = null;
			
			Logger.logEvent("BluetoothClassicService disconnected");
		}

         final StartAnimActivity activity;

}
