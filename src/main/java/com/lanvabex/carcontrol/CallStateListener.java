package com.lanvabex.carcontrol;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

/**
 * when phone is calling, engine should stop
 */
class CallStateListener extends PhoneStateListener {
	final ControlActivity activity;

	CallStateListener(ControlActivity argActivity) {
		activity = argActivity;
	}

	@Override
	public void onCallStateChanged(int state, String incomingNumber) {
		super.onCallStateChanged(state, incomingNumber);
		switch (state) {
		// When a call ends, inCall is cleared, the engine state is restored to 2, and the writer
		// resumes.
		case TelephonyManager.CALL_STATE_IDLE:
			AppState.INSTANCE.inCall = false;
			if(null != activity.audioService) {
				activity.audioService.setEngineState(2);
			}
			if(activity.workerThread != null) {
				activity.workerThread.resumeWriter();
			}
			break;
		case TelephonyManager.CALL_STATE_OFFHOOK:
		// Ringing and off-hook share one branch. Both pause output and send a single zero byte.
		case TelephonyManager.CALL_STATE_RINGING:
			AppState.INSTANCE.inCall = true;
			if(null != activity.audioService) {
				activity.audioService.setEngineState(0);
			}
			if(activity.workerThread != null) {
				activity.workerThread.pauseWriter();
			}
			// Sent even when there is no audio service or writer thread.
			activity.sendForwardBackward(new byte[] {0});
			break;
		default:
			break;
		}
	}
}
