/*
 * Drives the car-control screen: it starts and binds the BLE and audio services, receives GATT
 * broadcasts through BleEventReceiver and call-state changes through CallStateListener, and turns
 * connection events into UI, shared AppState and engine-sound updates. After a connect, gatt is
 * taken from BluetoothLeService, service discovery starts, and a ControlWriteThread is started
 * with this activity. The write methods retry until the BLE service accepts a write, and
 * onDisconnected clears gattService so those loops end. Lifecycle callbacks pause, resume and stop
 * the writer and the periodic battery-read timer, whose results arrive in onCharacteristicRead.
 */
package com.lanvabex.carcontrol;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.widget.ImageButton;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.UUID;

public class ControlActivity extends Activity  {

	private static BluetoothManager bluetoothManager;

	public MediaPlayer mediaPlayer = null;

	byte state = 0;
	ControlLayout controlLayout;

	BluetoothAdapter bluetoothAdapter = null;
	AudioPlayerService audioService = null;

	TelephonyManager telephonyManager = null;
	CallStateListener phoneListener = null;

	private int deviceId;
	String name = null;
	private String deviceAddress;
	public volatile boolean running = false;

	BluetoothGatt gatt = null;
	Timer timer;
	Thread connectThread;
	ControlWriteThread workerThread;    // background thread

	private List<BluetoothGattService> services = null;
	private IntentFilter intentFilter = null;

	BluetoothLeService leService = null;
	BluetoothGattService gattService = null;

	private final ServiceConnection serviceConnection = new ControlServiceConnection(this);

	ImageButton steeringButton;
	ImageButton motionButton;

	private BroadcastReceiver stateReceiver = new BleEventReceiver(this);

	/**
	 * Six ascending values, from 50 to 90 in steps of 8.
	 */
	public final byte[] levelValues = {50,58,66,74,82,90};


	/**
	 * The dialog is not cancelable, so Back does not close it; only its OK button, handled by
	 * DialogCancelListener, does.
	 */
	final void showAlert(String message){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("");
		builder.setMessage(message)
				.setCancelable(false)
				.setNegativeButton("OK", new DialogCancelListener(this));
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	void onCharacteristicWrite(String uuid, int status) {
		Logger.logDebug("onCharacteristicWrite: " +uuid);
	}

	void onCharacteristicNotify(String uuid, byte[] values){

	}


	final void onCharacteristicRead(String uuid, byte[] values , int status){
		Logger.logDebug("onCharacteristicsRead: " +uuid);

		if(uuid.equals(BleConstants.UUID_CHAR_3.toString())){
       	 int mv = 0;
       	// Reads the first two bytes as a big-endian millivolt value, so {0x03, 0x20} gives
       	// 3*256+32 = 800; null values leave mv at 0, which falls into the lowest band.
       	if( values != null)
       		mv =  (values [0] << 8) | (values [1] & 0xff);
       	
      	Logger.logEvent("value = " + mv+" mV");
      	// Three bands: below 750 mV is level 1, 750 to 874 is level 4, and 875 and above is level
      	// 6, so 800 mV gives 4. Each branch stores the level in AppState before showing it, so a
      	// layout attached later can read it back.
      	if(mv < 750){
      		AppState.INSTANCE.batteryLevel = 1;
      		controlLayout.setBatteryLevel(AppState.INSTANCE.batteryLevel);
      	} else if(mv < 875){
      		AppState.INSTANCE.batteryLevel = 4;
      		controlLayout.setBatteryLevel(AppState.INSTANCE.batteryLevel);
      	} else { 
      		AppState.INSTANCE.batteryLevel = 6;
      		controlLayout.setBatteryLevel(AppState.INSTANCE.batteryLevel);
      	} 
		}
	}



	/**
	 * The service is started as well as bound, so it keeps running after the activity unbinds; a
	 * failed bind shows a toast and closes the screen.
	 */
	private void startLeService() {
		Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
		startService(gattServiceIntent);
		boolean result = bindService(gattServiceIntent, serviceConnection, BIND_AUTO_CREATE);
		if(result)
			Logger.logDebug("BluetoothLeService - success");
		else {
			Toast.makeText(this, "Bind to BluetoothLeService failed", Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	/**
	 * Same start-then-bind steps as startLeService, through the same serviceConnection; a failed
	 * bind is only logged before the activity finishes.
	 */
	private void startAudioService(){
		Intent audioServiceIntent = new Intent(this,AudioPlayerService.class);
		startService(audioServiceIntent);
		boolean result = bindService(audioServiceIntent,serviceConnection,Context.BIND_AUTO_CREATE);
		if (result)
		    Logger.logDebug("AudioPlayerService - success");
		else {
		    Logger.logDebug("AudioPlayerService - failed");
		    finish();
		}
	}

	/**
	 * Requires gatt to be set. services is emptied only when discovery actually starts; the filter
	 * built in onCreate includes the services-discovered action for the result.
	 */
	final void discoverServices(){
		boolean status = gatt.discoverServices();
		if(status) {
			Logger.logDebug("START SERVICE DISCOVERY");
			services.clear();
		}
	}

	final void findAwvService(){
		UUID serviceUuid = BleConstants.UUID_SERVICE;
		try{
			// getService is called once and then up to 10 more times with no pause between tries,
			// 11 calls at most; an exception is printed and leaves gattService as it was at that
			// point.
			gattService = gatt.getService(serviceUuid);
			int retry = 0;
			while( gattService == null && retry < 10){
				gattService = gatt.getService(serviceUuid);
				retry++;
			}
		}catch( Exception ex ){
			ex.printStackTrace();
		}

		if(gattService == null ){
			Logger.logDebug("AWV service not find");
		}


	}


	final void onConnected(){
		controlLayout.setConnected(true);

		AppState.INSTANCE.carFound = true;

		AppState.INSTANCE.batteryLevel = 0;

		AppState.INSTANCE.lightsOn = true;

		// When gatt is null no discovery starts and gattService stays unset, so the read and write
		// methods below do nothing.
		gatt = BluetoothLeService.getGatt();
		if(gatt != null )
			discoverServices();

		// At most one writer thread at a time; onDisconnected and onDestroy stop it and clear the
		// field.
		if( workerThread == null )
		{
			workerThread = new ControlWriteThread(this);
			workerThread.start();   // Start the thread
		}
		// Switches the engine sound to idle, state 2.
		audioService.setEngineState(2);
	}

	final void onDisconnected(){
		controlLayout.setConnected(false);

		AppState.INSTANCE.carFound = false;
		AppState.INSTANCE.batteryLevel = 0;
		AppState.INSTANCE.paused = false;
		AppState.INSTANCE.retryCount = 0;

		controlLayout.setBatteryLevel(0);

		if( timer != null ) {
			timer.cancel();
			timer = null;
		}

		if( workerThread != null  )
		{
			workerThread.stopWriter();
			workerThread = null;
		}
		// Clearing gattService also ends the retry loops in writeCharacteristic and
		// sendForwardBackward, which test it on every attempt.
		gatt = null;
		gattService = null;

		// State 0 mutes and pauses the current engine stream.
		audioService.setEngineState( 0 );

	}

	/**
	 * True only when gatt and gattService are set and leService accepts the read request; the
	 * value itself arrives later in onCharacteristicRead.
	 */
	public boolean readCharacteristic(){

		UUID uuid = BleConstants.UUID_CHAR_3;
		boolean status = false;

		if( gatt != null && gattService != null) {
			BluetoothGattCharacteristic c = gattService.getCharacteristic(uuid);
			if( leService.readCharacteristic(c) ){
				status = true;
			}
		}
		return status;

	}

	/**
	 * Repeats the write until leService accepts it, blocking the calling thread until then, or
	 * until gattService or leService is cleared, which returns false.
	 */
	public boolean writeCharacteristic(byte[] value){

		UUID uuid = BleConstants.UUID_CHAR_4;
		boolean status = false;

		if( gatt != null && gattService != null) {
			BluetoothGattCharacteristic c = gattService.getCharacteristic(uuid);
			// setValue stores the bytes on the characteristic object, so every retry sends the
			// same value.
			c.setValue(value);
			while (gattService != null && leService != null && !leService.writeCharacteristic(c));
			status = gattService != null && leService != null;
		}
		return status;

	}

	/**
	 * Like writeCharacteristic but on UUID_CHAR_1 and with no result: it keeps retrying, logging
	 * each refusal, until leService accepts the write or gattService is cleared, blocking the
	 * calling thread meanwhile.
	 */
	public  void sendForwardBackward(byte[] value){

		UUID uuid = BleConstants.UUID_CHAR_1;
		Logger.logDebug("sentForwardBackward ");

		if( gatt != null && gattService != null) {
			BluetoothGattCharacteristic c = gattService.getCharacteristic(uuid);
			Logger.logDebug("sentForwardBackward2 ");

			c.setValue(value);
			while (gattService != null && !leService.writeCharacteristic(c) ){
				Logger.logDebug("sentForwardBackward fail retry!");
			}
		}
	}


  @Override
  public void onAttachedToWindow() {
    super.onAttachedToWindow();
  }

  /** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.logDebug("ControlActivity java: +++ ON CREATE +++");

		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		Logger.logDebug("+++ H:" + displayMetrics.heightPixels + "+++ W:" + displayMetrics.widthPixels);

		Intent intent = getIntent();	
		Bundle delegateActivityBundle = intent.getExtras();
		if ( delegateActivityBundle != null ) {
			deviceId  = delegateActivityBundle.getInt(BleConstants.CAR_ID_KEY);
			deviceAddress  = delegateActivityBundle.getString(BleConstants.BT_ADDR_KEY);
			// Extras are cleared after reading; with no extras deviceId is 0 and deviceAddress
			// stays null, and onResume passes that address to isConnected.
			delegateActivityBundle.clear();
		} else{
			deviceId=0; // default mode 
		}
		bluetoothManager = (BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE);
	    bluetoothAdapter = bluetoothManager.getAdapter();
	    
		// Stores the selected car and control mode 0 in the shared AppState.
		AppState.INSTANCE.carId = deviceId;
		AppState.INSTANCE.controlMode = 0;

		Logger.logDebug("id = " +deviceId);

		// Inflated with no parent and then set as the content view; both buttons must exist inside
		// this layout.
		controlLayout = (ControlLayout) this.getLayoutInflater().inflate(R.layout.layout_control, null);

		steeringButton = controlLayout.findViewById(R.id.btn_steering);
		motionButton =controlLayout.findViewById(R.id.btn_motion);
		
		steeringButton.setOnClickListener(new SteeringModeClickListener(this));
		motionButton.setOnClickListener(new MotionModeClickListener(this));
		
        
		this.setContentView(controlLayout);

		// Created here so discoverServices has a list to clear.
		services = new ArrayList<BluetoothGattService>();

		// Adapter state changes plus the GATT actions broadcast by the BLE service, registered
		// once, until onDestroy.
		intentFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
		intentFilter.addAction("awv.android.ble.common.ACTION_GATT_CONNECTED");
		intentFilter.addAction("awv.android.ble.common.ACTION_GATT_DISCONNECTED");
		intentFilter.addAction("awv.android.ble.common.ACTION_DATA_NOTIFY");
		intentFilter.addAction("awv.android.ble.common.ACTION_DATA_WRITE");
		intentFilter.addAction("awv.android.ble.common.ACTION_DATA_READ");
		intentFilter.addAction("awv.android.ble.common.ACTION_GATT_SERVICES_DISCOVERED");
		registerReceiver(stateReceiver, intentFilter);
		
		phoneListener = new CallStateListener(this);
		
		telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		// Call-state changes go to CallStateListener until onDestroy switches listening to
		// LISTEN_NONE.
		telephonyManager.listen( phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
		
		// One-shot task after 500 ms on its own Timer, kept apart from the timer field, so onPause
		// and onDestroy do not cancel it.
		Timer initTimer = new Timer(); 
		initTimer.schedule(new ControlSendTask(this), 500L);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		Logger.logDebug("ControlActivity-onDestroy");

		bluetoothAdapter = null;
	    intentFilter = null;

		if( workerThread != null  )
		{
			workerThread.stopWriter();
			workerThread = null;
		}

		if( timer != null ) {
			timer.cancel();
			timer = null;
		}

		// Undoes the single registration made in onCreate.
		unregisterReceiver( stateReceiver );
		// One unbind for the serviceConnection used by both services.
		unbindService(serviceConnection);
		leService = null;

		if( audioService != null ) {
			// stopSelf ends the started audio service, whose onDestroy then releases its sound
			// pool.
			audioService.stopSelf();
			audioService = null;
		}

		telephonyManager.listen( phoneListener, PhoneStateListener.LISTEN_NONE);

		phoneListener = null;
		telephonyManager = null;

		System.gc();

	}

  @Override
  protected void onPause() {
    super.onPause();

    Logger.logDebug("ControlActivity-onPause");

    // Pauses rather than stops the writer, so onRestart can resume the same thread.
    if( workerThread != null  )
      workerThread.pauseWriter();

    // Cancelled here and created again in onResume, so battery reads run only while the screen is
    // in front.
    if( timer != null ) {
      timer.cancel();
      timer = null;
    }

    if( audioService != null )
      audioService.setEngineState(0);
  }

  @Override
  protected void onRestart() {
    super.onRestart();

    Logger.logDebug("ControlActivity-onRestart");

    // Clears the call flag, then resumes the writer.
    AppState.INSTANCE.inCall = false;

    if( workerThread != null  )
      workerThread.resumeWriter();

  }

  @Override
  protected void onResume() {
    super.onResume();

    Logger.logDebug("ControlActivity-onResume");

    // While leService is not yet bound the check is skipped; otherwise a lost link runs the full
    // disconnect cleanup and closes the screen.
    if( leService != null && !leService.isConnected(deviceAddress)){ // check if the connection is still up
      AppState.INSTANCE.carFound = false;
      onDisconnected();
      finish();
    }

    // The null check prevents a second timer. BatteryReadTask runs every 10 s after 500 ms, only
    // while a car is found.
    if( timer == null && AppState.INSTANCE.carFound ) {
      timer = new Timer();
      timer.schedule(new BatteryReadTask(this), 500L, 10000L);
    }

    
  }

  @Override
  protected void onStart() {
    super.onStart();

    Logger.logDebug("ControlActivity-onStart");

    // bindService only requests a binding that completes asynchronously, so audioService can still
    // be null on the lines below.
    startLeService();
           startAudioService();

    // set audio parameters after startAudioService
    if( audioService != null )
      audioService.setEngineState(2);

  }

  @Override
  protected void onStop() {
    super.onStop();

    Logger.logDebug("ControlActivity-onStop");
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
  }
}
