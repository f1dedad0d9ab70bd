/*
 * Handler callback for TouchWheel; each run takes one decayAngle step.
 */
package com.lanvabex.carcontrol;

public class TouchWheelTick implements Runnable {

	final TouchWheel owner;
	
	protected TouchWheelTick(TouchWheel owner) {
		this.owner = owner;
	}
	
	@Override
	public void run() {
		owner.decayAngle();
	}
}
