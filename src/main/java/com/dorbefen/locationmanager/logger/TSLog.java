/*
 * Gives the engine one shared logger whose warnings all go to the Android log at warn level under
 * TAG.
 */
package com.dorbefen.locationmanager.logger;

import android.util.Log;

/** The engine's log, written to the device log under one tag. */
public final class TSLog {
    public static final String TAG = "TSLocationManager";
    public static final Logger logger = new Logger();

    private TSLog() {}

    public static final class Logger {
        public void warn(String message) {
            Log.w(TAG, message);
        }
    }
}
