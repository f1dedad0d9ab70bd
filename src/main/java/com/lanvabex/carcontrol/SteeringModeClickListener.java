/*
 * Handles a click on the steering button: unless steering mode is already active, it sets the
 * shared control mode, swaps the pressed and released images of both mode buttons and has the
 * control layout update.
 */
package com.lanvabex.carcontrol;

import android.view.View;

/**
 * Switches to steering mode (controlMode 0).
 */
class SteeringModeClickListener implements View.OnClickListener {
	final ControlActivity activity;

	SteeringModeClickListener(ControlActivity argActivity) {
		activity = argActivity;
	}

	@Override
	public void onClick(View v) {
		if(AppState.INSTANCE.controlMode != 0) {
			AppState.INSTANCE.controlMode = 0;
			activity.steeringButton.setBackgroundResource(R.drawable.steering_press);
			activity.motionButton.setBackgroundResource(R.drawable.motion_release);
			activity.controlLayout.updateMode();
		}
	}
}
