/*
 * Handles a click on the motion button: unless motion mode is already active, it sets the shared
 * control mode, swaps the pressed and released images of both mode buttons and has the control
 * layout update.
 */
package com.lanvabex.carcontrol;

import android.view.View;

/**
 * Switches to motion mode (controlMode 1).
 */
class MotionModeClickListener implements View.OnClickListener {
	final ControlActivity activity;

	MotionModeClickListener(ControlActivity argActivity) {
		activity = argActivity;
	}

	@Override
	public void onClick(View v) {
		if(AppState.INSTANCE.controlMode != 1) {
			AppState.INSTANCE.controlMode = 1;
			activity.steeringButton.setBackgroundResource(R.drawable.steering_release);
			activity.motionButton.setBackgroundResource(R.drawable.motion_press);
			activity.controlLayout.updateMode();
		}
	}
}
