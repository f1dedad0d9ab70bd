/*
 * Steps the direction needle 8 degrees per swing-timer tick, toward the target while sweeping and
 * toward zero otherwise; once within 8 of the target it snaps there and cancels its timer.
 */
package com.lanvabex.carcontrol;

import java.util.TimerTask;

class NeedleSwingTask extends TimerTask {
	final DashboardView owner;

	NeedleSwingTask(DashboardView view) {
		super();
		this.owner = view;
	}

	@Override
	public void run() {
		if (owner.sweeping) {
			if (owner.directionAngle < owner.targetDirection + 8 && owner.directionAngle > owner.targetDirection - 8) {
				owner.directionAngle = owner.targetDirection;
				owner.needleTimer.cancel();
				owner.needleTimer = null;
			} else if (owner.directionAngle > owner.targetDirection) {
				owner.directionAngle -= 8;
			} else if (owner.directionAngle < owner.targetDirection) {
				owner.directionAngle += 8;
			}
		} else {
			// After stopSweep the target is 0, so from 30 the needle goes 22, 14, 6, and then 0.
			if (owner.directionAngle < owner.targetDirection + 8 && owner.directionAngle > owner.targetDirection - 8) {
				owner.directionAngle = owner.targetDirection;
				owner.needleTimer.cancel();
				owner.needleTimer = null;
			} else if (owner.directionAngle > 0) {
				owner.directionAngle -= 8;
			} else if (owner.directionAngle < 0) {
				owner.directionAngle += 8;
			}
		}

		owner.requestRedraw();
	}
}
