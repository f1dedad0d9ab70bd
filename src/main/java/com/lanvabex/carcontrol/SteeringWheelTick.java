/*
 * Handler callback for SteeringWheel; each run takes one decayAngle step toward center.
 */
package com.lanvabex.carcontrol;

public class SteeringWheelTick implements Runnable {

	final SteeringWheel owner;
	
	protected SteeringWheelTick(SteeringWheel owner) {
		this.owner = owner;
	}
	
	@Override
	public void run() {
		owner.decayAngle();
	}
}
