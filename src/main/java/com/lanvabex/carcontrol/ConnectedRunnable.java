/*
 * Posted to the UI thread by the service connection; its run method has an empty body.
 */
package com.lanvabex.carcontrol;

class ConnectedRunnable implements Runnable {
	final ControlServiceConnection connection;

	ConnectedRunnable(ControlServiceConnection argConnection) {
		connection = argConnection;
	}

	@Override
	public void run() {
	}
}
