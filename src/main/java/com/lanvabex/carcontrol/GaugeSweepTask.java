/*
 * Moves both speed needles once per sweep-timer tick. While sweeping, each accelerates toward its
 * limit for the current gear; otherwise each eases back to zero, and the task cancels its own
 * timer once both rest. Every tick ends with a redraw request.
 */
package com.lanvabex.carcontrol;

import java.util.TimerTask;

/* timer task for sweeping the speed gauges */
class GaugeSweepTask extends TimerTask {

	final DashboardView owner;

	GaugeSweepTask(DashboardView view) {
		super();
		this.owner = view;
	}

	@Override
	public void run() {

		if (owner.sweeping) {
			if (owner.rightAngle > DashboardView.rightLimits[owner.gear]) {
				owner.rightAngle = DashboardView.rightLimits[owner.gear];
			} else {
				if (owner.rightAngle + owner.rightVelocity < DashboardView.rightLimits[owner.gear]) {
					owner.rightVelocity += 4;
					owner.rightAngle += owner.rightVelocity;
				} else {
					// Beyond the accelerating range the needle creeps by 4. For the right needle
					// in gear 1 (limit 35) it goes 4, 12, 24, 28, 32, 36, is snapped to 35, and
					// then alternates between 39 and 35.
					owner.rightAngle += 4;
				}
			}

			if (owner.leftAngle > DashboardView.leftLimits[owner.gear]) {
				owner.leftAngle = DashboardView.leftLimits[owner.gear];
			} else {
				if (owner.leftAngle + owner.leftVelocity < DashboardView.leftLimits[owner.gear]) {
					owner.leftVelocity += 9;
					owner.leftAngle += owner.leftVelocity;
				} else {
					owner.leftAngle += 4;
				}
			}
		} else {
			if (owner.rightAngle > 0) {
				// While returning, the step shrinks by 4 each tick but never below 4.
				owner.rightAngle -= owner.rightVelocity;
				owner.rightVelocity -= 4;

				if (owner.rightVelocity < 4) {
					owner.rightVelocity = 4;
				}

				if (owner.rightAngle < 0) {
					owner.rightAngle = 0;
					owner.rightVelocity = 0;
				}
			}

			if (owner.leftAngle > 0) {
				owner.leftAngle -= owner.leftVelocity;
				owner.leftVelocity -= 9;

				if (owner.leftVelocity < 9) {
					owner.leftVelocity = 9;
				}

				if (owner.leftAngle < 0) {
					owner.leftAngle = 0;
					owner.leftVelocity = 0;
				}
			}

			if (owner.leftAngle == 0 && owner.rightAngle == 0) {
				owner.sweepTimer.cancel();
				owner.sweepTimer = null;
			}
		}

		owner.requestRedraw();
	}
}
