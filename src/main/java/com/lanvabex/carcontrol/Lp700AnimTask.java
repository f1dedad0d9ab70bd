/*
 * Timer task that moves the single pointer one step per tick and repaints. While sweeping, it
 * accelerates by 2 toward the gear's speed angle. Otherwise it falls back toward zero and cancels
 * its own timer on reaching zero.
 */
package com.lanvabex.carcontrol;

import java.util.TimerTask;

class Lp700AnimTask extends TimerTask {
	final Lp700Gauge owner;

	Lp700AnimTask(Lp700Gauge argOwner) {
		owner = argOwner;
	}

	@Override
	public void run() {
		if(owner.animating) {
			if(owner.pointerAngle > Lp700Gauge.speedAngles[owner.gearIndex]) {
				owner.pointerAngle = Lp700Gauge.speedAngles[owner.gearIndex];
			} else if((owner.pointerAngle + owner.pointerVelocity) <
				Lp700Gauge.speedAngles[owner.gearIndex]){
				owner.pointerVelocity += 2;
				owner.pointerAngle += owner.pointerVelocity;
			} else {
				owner.pointerAngle += 4;
			}
		} else {
			if(owner.pointerAngle > 0) {
				owner.pointerAngle -= owner.pointerVelocity;
				owner.pointerVelocity -= 2;
				if(owner.pointerVelocity < 2)
					owner.pointerVelocity = 2;
				if(owner.pointerAngle < 0) {
					owner.pointerAngle = 0;
					owner.pointerVelocity = 0;
				}
			}

			// This check also runs when the pointer was already at zero, so stopping a sweep from
			// rest ends the timer on the first tick.
			if(owner.pointerAngle == 0) {
				owner.animTimer.cancel();
				owner.animTimer = null;
			}
		}
		owner.invalidateView();
	}

}
