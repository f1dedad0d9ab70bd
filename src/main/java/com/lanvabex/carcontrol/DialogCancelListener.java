/*
 * Dialog button listener that cancels the dialog it is clicked on, whichever button was pressed.
 */
package com.lanvabex.carcontrol;

import android.content.DialogInterface;

class DialogCancelListener implements DialogInterface.OnClickListener {
	final ControlActivity activity;

	DialogCancelListener(ControlActivity argActivity) {
		activity = argActivity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
	}
}
