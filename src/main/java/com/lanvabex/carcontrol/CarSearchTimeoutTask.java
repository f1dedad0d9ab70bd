package com.lanvabex.carcontrol;

import java.util.TimerTask;

class CarSearchTimeoutTask extends TimerTask {
	
	CarSearchTimeoutTask(StartAnimActivity argActivity) {
		activity = argActivity;
	}

	/**
	 * Runs on the Timer's thread. It interrupts the dialog dismiss thread, cancels and clears
	 * activity.timer, and stops an active scan.
	 */
	public void run() {

		if (activity.dismissThread != null && activity.dismissThread.isAlive()) {
			activity.dismissThread.interrupt();
		} 
		if (activity.timer != null) {
			activity.timer.cancel();
			activity.timer = null;
		}

		// check if scanning, then call "stopscan"
		if (activity.scanning) {
			activity.stopScan();
		}

		// The toast is requested through the handler instead of being shown from this timer
		// thread.
		activity.handler.sendEmptyMessage(0);
	}

        final StartAnimActivity activity;
   }
