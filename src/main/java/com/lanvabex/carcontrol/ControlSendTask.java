/*
 * Timer task that writes the single byte 1 through the control activity's writeCharacteristic. It
 * retries immediately, up to 21 attempts in all, and stops when one returns true.
 */
package com.lanvabex.carcontrol;

import java.util.TimerTask;

class ControlSendTask extends TimerTask {
    final ControlActivity activity;

    ControlSendTask(ControlActivity controlActivity) {
        activity = controlActivity;
    }

    public void run() {
        byte data[] = new byte[1];
        data[0] = 1;
        int i = 20;
        do {
            if (activity.writeCharacteristic(data))
                return;
        } while (i-- != 0);
    }
}
