/*
 * Process-wide singleton holding mutable control and connection state as volatile fields. A write
 * on one thread, such as the Bluetooth broadcast receiver setting carFound and lightsOn, is seen
 * by readers on other threads. There is no locking, so a read-modify-write on a field is not
 * atomic.
 */
package com.lanvabex.carcontrol;

//Manage application states according to different events
public enum AppState {
	
    /**
     * The single enum constant; the JVM creates it lazily and thread-safely, so all code shares
     * this one instance.
     */
    INSTANCE;
    
    public volatile       int    carId         = 3;
    public volatile       int    controlMode   = 0;
    /**
     * 0 stopped, 1 forward, 2 reverse.
     */
    public volatile       int    driveState    = 0;
    public volatile       int    steering      = 0;
    public volatile       int    gear          = 1;
    
    public volatile boolean 	 cruise      = false;
    public volatile boolean 	 lightsOn    = false;
    public volatile boolean 	 braking     = false;
    public volatile boolean 	 reverse 	 = false;
    public volatile boolean      carFound    = false;
    public volatile boolean      searchDone  = false;
    /**
     * Stays null until some code stores a device address here.
     */
    public volatile String       carAddress  = null;
    public volatile boolean      paused = false;
    public volatile boolean      soundEnabled = true; 
    public volatile int          batteryLevel = 0; 
    public volatile boolean      startVisible = true;
    public volatile int          retryCount   = 0;  
    public volatile boolean      inCall     = false;  
}
