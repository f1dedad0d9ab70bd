/*
 * Gives log calls a category: debug, binder, warning, error, event or audio. Call sites still
 * evaluate and join their message strings before each call, even though the bodies discard them.
 */
package com.lanvabex.carcontrol;

import java.io.File;

// All logging methods are no-ops
public class Logger {

    static File logFile = null;

    public static void logDebug(String logMessage) {
    }

    public static void logBinder(String logMessage) {
    }

    public static void logWarning(String logMessage) {
    }

    public static void logError(String logMessage) {
    }

    public static void logEvent(String logMessage) {
    }

    public static void logAudio(String logMessage) {
    }

}
