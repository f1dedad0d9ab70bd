/*
 * Timer task that calls the control activity's readCharacteristic up to 21 times in a row, with no
 * delay between calls. It stops at the first call that returns true.
 */
package com.lanvabex.carcontrol;

import java.util.TimerTask;

class BatteryReadTask extends TimerTask {
    final ControlActivity activity;

    BatteryReadTask(ControlActivity controlActivity) {
        activity = controlActivity;
    }

    public void run() {
        int i = 20;
        do {
            if (activity.readCharacteristic())
                return;
        } while (i-- != 0);
    }
}
