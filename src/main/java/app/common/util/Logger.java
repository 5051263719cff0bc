/*
 * Sends exceptions and errors, with their stack traces, to the Android log at error level under
 * one tag.
 */
package app.common.util;

import android.util.Log;

public class Logger {
    private static final String TAG = "App";

    public static void logException(Exception ex) {
        Log.e(TAG, "Exception", ex);
    }

    public static void logError(Error er) {
        Log.e(TAG, "Error", er);
    }
}
