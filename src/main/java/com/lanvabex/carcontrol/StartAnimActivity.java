/*
 * Start screen activity: shows a StartView sized to the display, finds the car over Bluetooth LE
 * and hands off to ControlActivity. onCreate gets the adapter and registers a receiver for adapter
 * state and GATT connect and disconnect broadcasts. onStart asks the user to turn Bluetooth on if
 * needed, then starts and binds BluetoothLeService. startScan clears the device list and starts an
 * LE scan reported to LeScanListener; the list, with addDevice, findDevice and containsDevice,
 * tracks devices by address, and matchesCarAdvertisement tests a scan record. onDestroy undoes the
 * receiver, services, timer and scan.
 */
package com.lanvabex.carcontrol;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

//开始画面的Activity
public class StartAnimActivity extends Activity
{
    /**
     * Chosen in onCreate, used for scanning and stopped in onDestroy; onStart reads its own local
     * adapter instead.
     */
    BluetoothAdapter bluetoothAdapter;
    private IntentFilter               intentFilter;
    private BroadcastReceiver          bluetoothReceiver      = new BluetoothStateReceiver(this);
    private boolean                    scanEnabled            = true;
    /**
     * Devices seen since the last startScan, which clears it. addDevice appends without a
     * duplicate check, while findDevice and containsDevice match by address.
     */
    private List<ScannedDevice>        devices;
    private BluetoothAdapter.LeScanCallback  leScanCallback   = new LeScanListener(this);
    /**
     * Holds the result of startLeScan, so it stays false if the adapter refused to start the scan.
     */
    boolean                            scanning               = false;
    BluetoothLeService                 leService              = null;
    AudioPlayerService                   audioService  =null;
    private final ServiceConnection    serviceConnection      = new ServiceConnector(this);
    ScannedDevice                      selectedDevice;
    /**
     * Created by the first showSearchDialog only; later calls reuse it and schedule nothing until
     * onDestroy cancels and clears it.
     */
    Timer                                                     timer;
    /**
     * Volatile so that a dialog replaced on the UI thread is seen by any other thread that reads
     * it.
     */
    volatile ProgressDialog progressDialog;
    Thread                             dismissThread;
    StartView               view;//开始画面的View

    /**
     * Builds the start view from the full display size, picks the Bluetooth adapter and registers
     * the receiver, once, until onDestroy; so it also hears Bluetooth going off while the control
     * screen is in front.
     */
    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        //スクリーンの縦横を取得
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        //縦、横の取得
        int height = dm.heightPixels ;
        int width = dm.widthPixels ;

        if(savedInstanceState == null)
            view = new StartView(this,this,width,height, 1);
        else
        {
            view = new StartView(this,this,width,height, 1);
        }
        
        devices = new ArrayList<ScannedDevice>();
        setContentView(view);
        //开始画面设为显示
        AppState.INSTANCE.startVisible = true;
        //蓝牙通信サービスの取得
        leService = BluetoothLeService.getInstance();
        
    	//简单用来管理蓝牙连接的类
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 )
        {
            // BluetoothManager exists from API 18 (JELLY_BEAN_MR2); older versions fall back to
            // the static default adapter.
            final BluetoothManager bluetoothManager =
                    (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            bluetoothAdapter = bluetoothManager.getAdapter();
        }
        else
        {
            //必ずシングルトンでBluetoothAdapterのインスタンスを取得
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }

        //IntentFilterの作成
        intentFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);

        //addActionメソッドで、IntentFilterに新しいActionを登録
        intentFilter.addAction("awv.android.ble.common.ACTION_GATT_CONNECTED");

        intentFilter.addAction("awv.android.ble.common.ACTION_GATT_DISCONNECTED");
        registerReceiver(bluetoothReceiver, intentFilter);
    }
    
    /**
     * Linear search by address string. It returns the first match, or null when the device is not
     * in the list.
     */
    ScannedDevice findDevice( BluetoothDevice device )
    {
        ScannedDevice scannedDevice = null;
        //listのサイズだけ循環して
        for ( int i = 0; i < devices.size(); i++ )
        {
            if ( devices.get( i ).getDevice().getAddress().equals(device.getAddress()) )
            {
                scannedDevice = devices.get( i );
                return scannedDevice;
            }
        }
        return scannedDevice;
    }

    final ScannedDevice createDevice( BluetoothDevice device, int rssi )
    {
        return new ScannedDevice( device, rssi );
    }

    /**
     * With enable true, scanning takes the result of startLeScan; with false, it is cleared before
     * stopping. Both calls pass leScanCallback, so stopLeScan ends the scan that startLeScan
     * began.
     */
    private boolean scanLeDevices( boolean enable )
    {
            if(enable)
            {
                scanning = bluetoothAdapter.startLeScan(leScanCallback);
            }
            else
            {
                scanning = false;
                bluetoothAdapter.stopLeScan(leScanCallback);
            }

        return scanning;
    }

    //advertisement data
    boolean matchesCarAdvertisement( final byte[] scanRecord )
    {
        // Walks the record as a series of length, type, data structures. It returns true as soon
        // as it has seen both a type 0x02 record holding the byte pair 0xc0, 0xac at an even data
        // offset and a type 0x09 name containing BRC300, in either order. Otherwise it returns
        // false.
        boolean deviceNameAvailable = false,advertisementAvailable = false;
        //0: 長さ, 1: タイプ, 2: 値
        int checkState = 0;
        int recordLength = 0;
        int recordType = 0;

        // Example with bytes 03 02 c0 ac: index 0 gives length 3, index 1 gives type 0x02, and
        // index 2 starts the data. The pair at 2 and 3 matches, then i becomes 2 + 3 - 2 = 3 and
        // the loop step moves to 4, the next length byte.
        for (int i = 0 ; i < scanRecord.length ; i++ )
        {
            switch( checkState ) {
                case 0:
                    recordLength = scanRecord[i];
                    // A length of 0, or a negative one from a byte above 0x7f, leaves the state at
                    // 0, so such bytes are skipped one at a time.
                    if ( recordLength > 0 ) {
                        recordType = 0;
                        checkState = 1;
                    }
                    break;
                case 1:
                    recordType = scanRecord[i];
                    checkState = 2;
                    break;

                case 2:
                // Stops with false when the declared length runs past the end of the record.
                if(i + recordLength - 1 > scanRecord.length)
                {
                    return false;
                }
                if(recordType == 0x02)   //Advertisement
                {
                    for(int j = 0 ; j < recordLength-2 ; j+=2) {
                        if ((scanRecord[i + j] == (byte) 0xc0) && (scanRecord[i + j + 1] == (byte) 0xac)) {
                            if(deviceNameAvailable){
                                return true;
                            }
                            advertisementAvailable = true;
                        }
                    }
                    i = i + recordLength - 2;
                    checkState = 0;
                }
                else if(recordType == 0x09)   //device name
                {
                    String deviceName = "";
                    // The name takes all length minus one data bytes, one char per byte.
                    for(int k = 0 ; k < recordLength -1 ; k++)
                    {
                        deviceName += String.format("%c", scanRecord[i + k]);
                    }
                    if(deviceName.contains("BRC300")) {
                        if (advertisementAvailable) {
                            return true;
                        } else {
                            deviceNameAvailable = true;
                        }
                    }
                    i = i + recordLength - 2;
                    checkState = 0;
                }
                else
                {
                    i = i + recordLength - 2;
                    checkState = 0;
                }
                    break;
                default:
                    break;
            }
        }
        return false;
    }
    
    private void bindLeService()
    {
        // startService before bindService keeps the service started beyond this binding. A failed
        // bind shows a toast and finishes the activity.
        Intent gattServiceIntent = new Intent( this, BluetoothLeService.class );
        startService( gattServiceIntent );
        if ( bindService( gattServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE ) )
        {
            Logger.logDebug("BluetoothLeService - success" );
        }
        else
        {
            Toast.makeText( this, "Bind to BluetoothLeService failed", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    void addDevice(final ScannedDevice scannedDevice )
    {
        devices.add(scannedDevice);
    }

    final void startScan()
    {
        // When scanEnabled is true, old results are dropped before the new scan starts, so
        // containsDevice reports only devices from this scan.
        if(scanEnabled)
        {
            devices.clear();
            scanLeDevices(true);//デバイスのスキャン
        }
    }

    //すでにスキャン済みのデバイスか
    final boolean containsDevice( final String btAddr )
    {
        boolean containsDevice = false;
        for ( int i = 0; i < devices.size(); i++ )
        {
            if ( devices.get( i ).getDevice().getAddress().equals( btAddr ) )
            {
                containsDevice = true;
                break;
            }
        }
        return containsDevice;
    }
    
    final void stopScan()
    {
        scanning = false;
        scanLeDevices(false);
    }

    //スキャン時のダイアログの表示
    public void showSearchDialog() {
        progressDialog = null;
        progressDialog = ProgressDialog.show(this, "Please wait ...", "Searching the car", true);
        // Not cancelable, so the back key doesn't close the dialog.
        progressDialog.setCancelable(false);
        dismissThread = new DialogDismissThread(this);
        dismissThread.start();

        if ( timer == null)
        {
            timer = new Timer();
            // The timeout task runs once, 10000 ms after the first search dialog.
            timer.schedule(new CarSearchTimeoutTask(this), 10000);
        }
        Logger.logWarning("launchRingDialog - end");
    }

    void connectDevice( ScannedDevice scannedDevice )
    {
        // selectedDevice is set only when connect accepts the address, so onActivityResult
        // disconnects only a device that connect accepted.
        if(leService.connect(scannedDevice.getDevice().getAddress()))
        {
        	this.selectedDevice = scannedDevice;
        }
        else
        {
            Logger.logDebug("Connect failed " + scannedDevice.getDevice().getName());
        }
    }

    //コントロール画面に遷移
    public void openControlActivity( final String btAddr )
    {
        Intent serverIntent = new Intent(this,ControlActivity.class);
        Context context = getApplicationContext();

        serverIntent.setClass(context, ControlActivity.class);
        serverIntent.putExtra(BleConstants.CAR_ID_KEY, 3);
        serverIntent.putExtra(BleConstants.BT_ADDR_KEY, btAddr);
        // Request code 1 brings the result back to case 1 of onActivityResult, which disconnects
        // selectedDevice.
        startActivityForResult(serverIntent, 1);

    }

    public void showToast( final String message )
    {
        Toast.makeText( this, message, Toast.LENGTH_LONG ).show();
    }

    //コントロールActivityからのメッセージ受信
    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        // Request code 2 is the enable-Bluetooth prompt from onStart, and 1 is ControlActivity.
        // After a refusal the activity finishes, and case 2 always falls through, so
        // selectedDevice is disconnected too.
        switch( requestCode )
        {
            case 2:
                if( resultCode == RESULT_OK )
                {
                }
                else
                {
                    Logger.logError("BT not enabled");
                    Toast.makeText(this, R.string.bt_not_enabled_leaving, Toast.LENGTH_SHORT).show();
                    finish();
                }
                //fall through
            case 1:
                if( selectedDevice != null )
                {
                    leService.disconnect(selectedDevice.getDevice().getAddress());
                }
            break;
        }
    }

    //画面起動時
    @Override
    protected void onStart()
    {
        super.onStart();
        // A fresh default adapter is read here rather than the field. Without an adapter the
        // activity finishes, unless Build.HARDWARE contains goldfish.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if(bluetoothAdapter != null)
        {
            if( ! bluetoothAdapter.isEnabled() )
            {
            	//ダイアゾグ
            	Intent enableBtIntent = new Intent( BluetoothAdapter.ACTION_REQUEST_ENABLE);
            	startActivityForResult(enableBtIntent, 2);
            }
        }
        else
        {
            if(!Build.HARDWARE.contains("goldfish"))
            {
                finish();
            }
        }
       	// Runs on every onStart, including after finish was called above.
       	bindLeService();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        view = null;
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        
        // Unregisters the receiver registered once in onCreate, then closes and unbinds the
        // services, cancels the timeout timer and stops any scan.
        unregisterReceiver(bluetoothReceiver);
        if ( leService != null )
        {
            leService.close();
            leService = null;
        }
       
        if(audioService != null)
        {
            audioService.stopSelf();
            audioService = null;
        }
        
        unbindService(serviceConnection);

        if ( timer != null )
        {
            timer.cancel();
            timer = null;
        }

        if ( bluetoothAdapter != null )
        {
            bluetoothAdapter.stopLeScan(leScanCallback);
            bluetoothAdapter.cancelDiscovery();
        }
    }

    /**
     * Created during construction with this activity, before onCreate runs.
     */
    Handler handler = new ActivityMessageHandler(this);
}
