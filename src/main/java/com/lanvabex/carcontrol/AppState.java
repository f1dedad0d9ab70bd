package com.lanvabex.carcontrol;

import android.bluetooth.BluetoothProfile;

//Manage application states according to different events
public enum AppState {
	
    /**
     * One shared instance. Volatile fields make single writes from receivers, timers and binder
     * threads visible, but compound updates are not atomic.
     */
    INSTANCE;
    
    public volatile       int    mode          = 3;
    public volatile       int    carState      = 0;
    /**
     * Holds BluetoothProfile STATE_* values and starts as disconnected.
     */
    public volatile       int    connectState  = BluetoothProfile.STATE_DISCONNECTED;
    public volatile       int    scanState     = 0;
    public volatile       int    sequenceIndex = 1;
    
    public volatile boolean 	 audioPlaying = false;
    public volatile boolean 	 btConnected = false;
    public volatile boolean 	 btScanning  = false;
    public volatile boolean 	 ready 		 = false;
    public volatile boolean      carFound    = false;
    public volatile boolean      searchDone  = false;
    public volatile String       carAddress  = null;
    public volatile boolean      paused = false;
    public volatile boolean      soundEnabled = true; 
    public volatile int          volume       = 0; 
    public volatile boolean      startVisible = true;
    public volatile int          retryCount   = 0;  
    public volatile boolean      firstRun   = false;  
}
