/*
 * Timer task that steps the gauge's two pointers once per tick and then asks the gauge to repaint.
 * While sweeping, each pointer accelerates toward its gear's target angle. When the sweep stops,
 * each pointer falls back toward zero, and the task cancels its own timer once both reach zero.
 */
package com.lanvabex.carcontrol;

import java.util.TimerTask;

class Fiat500AnimTask extends TimerTask {
	final Fiat500Gauge owner;

	Fiat500AnimTask(Fiat500Gauge argOwner) {
		owner = argOwner;
	}

	@Override
	public void run() {
		if(owner.animating) {
			// Example, gear 1, outer target 35, starting from rest: the angle goes 4, 12, 24, then
			// steps by 4 to 28, 32, 36, and the next tick clamps it to 35.
			if(owner.outerAngle > Fiat500Gauge.outerTargetAngles[owner.gearIndex]) {
				owner.outerAngle = Fiat500Gauge.outerTargetAngles[owner.gearIndex];
			} else if((owner.outerAngle + owner.outerVelocity) <
				Fiat500Gauge.outerTargetAngles[owner.gearIndex]){
				owner.outerVelocity += 4;
				owner.outerAngle += owner.outerVelocity;
			} else {
				owner.outerAngle += 4;
			}

			if(owner.innerAngle > Fiat500Gauge.innerTargetAngles[owner.gearIndex]) {
				owner.innerAngle = Fiat500Gauge.innerTargetAngles[owner.gearIndex];
			} else if((owner.innerAngle + owner.innerVelocity) <
				Fiat500Gauge.innerTargetAngles[owner.gearIndex]){
				owner.innerVelocity += 9;
				owner.innerAngle += owner.innerVelocity;
			} else {
				owner.innerAngle += 4;
			}
		} else {
			if(owner.outerAngle > 0) {
				owner.outerAngle -= owner.outerVelocity;
				owner.outerVelocity -= 4;
				if(owner.outerVelocity < 4)
					owner.outerVelocity = 4;
				if(owner.outerAngle < 0) {
					owner.outerAngle = 0;
					owner.outerVelocity = 0;
				}
			}

			if(owner.innerAngle > 0) {
				owner.innerAngle -= owner.innerVelocity;
				owner.innerVelocity -= 9;
				if(owner.innerVelocity < 9)
					owner.innerVelocity = 9;
				if(owner.innerAngle < 0) {
					owner.innerAngle = 0;
					owner.innerVelocity = 0;
				}
			}

			if(owner.innerAngle == 0 && owner.outerAngle == 0) {
				owner.animTimer.cancel();
				owner.animTimer = null;
			}
		}

		owner.invalidateView();
	}

}
