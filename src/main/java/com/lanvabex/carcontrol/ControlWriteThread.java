/*
 * Background loop that turns the shared AppState into three one-byte BLE writes to the car: a
 * drive value, a steering direction and a lights flag. On each pass, and only while a car is found
 * and the writer isn't paused, it computes each byte and compares it with the last byte sent on
 * that channel. It writes only on a change and retries while the write is refused, then sleeps
 * writeDelay milliseconds. The first two bytes go to characteristics of controlActivity's GATT
 * service through leService; the third goes through controlActivity.writeCharacteristic. Other
 * threads steer it with pauseWriter, resumeWriter and stopWriter.
 */
package com.lanvabex.carcontrol;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.UUID;

class ControlWriteThread extends Thread
{
    final ControlActivity controlActivity;
    /**
     * Last byte written per channel: index 0 is drive, 1 is steering, 2 is lights. Because they
     * start at 0, a first value of 0x00 counts as already sent, so nothing goes out until a value
     * changes.
     */
    private byte[] lastValues = new byte[3];
    /**
     * Pause in milliseconds between passes. The sleep at the end of run uses it even while paused
     * or with no car, so those states are polled at this rate.
     */
    private long writeDelay = 200;
    /**
     * Both flags are volatile, so changes made from other threads through the methods below are
     * seen by the run loop on its next check.
     */
    volatile boolean paused = false;
    volatile boolean running = true;

    ControlWriteThread( final ControlActivity controlActivity )
	{
        this.controlActivity = controlActivity;
	}

    public void stopWriter()
	{
        // The interrupt cuts a current sleep short, and the loop ends when it next reads running.
        // The InterruptedException handlers only log, so they don't end the loop themselves.
        interrupt();
        running = false;
	}

    public void pauseWriter()
	{
        paused = true;
	}

    public void resumeWriter()
	{
        paused = false;
	}

    public void run()
	{
        // Reset so every run starts from the assumption that all three channels are at 0x00.
        lastValues[0] = 0;
        lastValues[1] = 0;
        lastValues[2] = 0;

        while(running)
        {
            if(AppState.INSTANCE.carFound && !paused)
            {
                byte[] value1 = new byte[1];
                byte[] value2 = new byte[1];
                byte[] value3 = new byte[1];

                // Priority order: brake over cruise, and cruise over driveState.
                if(AppState.INSTANCE.braking)
                {
                	//ブレーキ中は停止
                    value1[0] = 0x00;
                }
                else if(AppState.INSTANCE.cruise)
                {
                    value1[0] = controlActivity.levelValues[AppState.INSTANCE.gear];
                }
                else
                {
                    switch(AppState.INSTANCE.driveState)
                    {
                    	case 1:
                        	// Here the index is gear minus one, so it must be at least 1
                        	// in state 1. With cruise it is used as is.
                        	value1[0]=controlActivity.levelValues[AppState.INSTANCE.gear -1];
                    		break;
                    	case 2:
                    		// driveState 2, which ViewControl sets when reverse is turned on,
                    		// sends this fixed byte whatever the gear.
                    		value1[0] = (byte)0xc2;
                    		break;
                    	default:
                    		value1[0] = 0x00;
                    		break;
                    }
                }

                if(lastValues[0] != value1[0] )
                {
                	UUID uuid = BleConstants.UUID_CHAR_1;
                	if(controlActivity.gatt==null || controlActivity.gattService == null)
                	{

                	}
                	else
                	{
                		// The characteristic is looked up on every change, and setValue stores the
                		// byte on it before the retry loop sends it.
                		BluetoothGattCharacteristic rxChar = controlActivity.gattService.getCharacteristic(uuid);
                		rxChar.setValue(value1);

                		// Retries every 10 ms until the service accepts the write. The loop also
                		// ends if gattService becomes null or the writer is stopped.
                		while ( running && controlActivity.gattService != null )
                		{
                		    if ( ! controlActivity.leService.writeCharacteristic(rxChar))
                            {
                                try {
                                    sleep(10);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            else
                            {
                                break;
                            }
                        }
                        // Without a GATT service the value stays unsent and is tried again.
                        lastValues[0] = value1[0];
                    }
                }

                // A change of magnitude that keeps the same sign yields the same byte, so it
                // triggers no write.
                if(AppState.INSTANCE.steering == 0)
                {
                    value2[0] = 0x00;
                }
                else if( AppState.INSTANCE.steering < 0)
                {
                    value2[0] = 0x01;
                }
                else if( AppState.INSTANCE.steering > 0)
                {
                    value2[0] = (byte) 0x81;
                }

                if(lastValues[1] != value2[0] )
                {
                    UUID uuid = BleConstants.UUID_CHAR_2;

                    if(controlActivity.gatt==null || controlActivity.gattService == null)
                    {

                    }
                    else
                    {
                        BluetoothGattCharacteristic rxChar = controlActivity.gattService.getCharacteristic(uuid);
                        rxChar.setValue(value2);

                        // Same retry as for the drive byte, but this loop also ends if leService
                        // becomes null.
                        while(running && controlActivity.gattService!=null && controlActivity.leService != null)
                        {
                            if(!controlActivity.leService.writeCharacteristic(rxChar))
                            {
                                try {
                                    sleep(10);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            else
                            {
                                break;
                            }
                        }
                        lastValues[1] = value2[0];
                    }
                    writeDelay = 200;
                }

                // Each tap on the light button in ViewControl flips lightsOn, so this byte toggles
                // between 0x01 and 0x00 and is sent once per change.
                if(AppState.INSTANCE.lightsOn)
                    value3[0] = 0x01;
                else
                    value3[0] = 0x00;

                if(lastValues[2] != value3[0] )
                {
					// Retried every 50 ms until the activity accepts the write or the writer is
					// stopped.
					while (running && !controlActivity.writeCharacteristic(value3) )
					{
						try {
							sleep(50);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}

					lastValues[2] = value3[0];
					writeDelay = 200;
                }
            }

            try
            {
                // Runs on every pass, including passes that skipped all writes, so the loop never
                // spins without a pause.
                sleep(writeDelay);
            }
            catch ( InterruptedException ie )
            {
                ie.printStackTrace();
            }
        }
	}	
}
