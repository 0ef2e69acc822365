/*
 * Keeps the latest log lines in a fixed in-memory ring, with timestamps, and also sends each one
 * to logcat at info level.
 */
package com.teltator.android.support;

import android.util.Log;

import java.text.DateFormat;
import java.util.Date;

public class AppLog {

    /**
     * Holds at most 63 entries, because the slot after the newest is always nulled to mark where
     * the ring ends.
     */
    static final String[] logHistory = new String[64];

    static int logIndex = 0;

    static void log(String tag, String message) {
        String timestamp = DateFormat.getTimeInstance().format(new Date());
        logHistory[logIndex % logHistory.length] = timestamp + " " + tag + ": " + message;
        logIndex++;
        // After 64 calls logIndex is 64, so slot 0 is nulled and the 65th entry will overwrite it.
        logHistory[logIndex % logHistory.length] = null;
        Log.i(tag, message);
    }

}
