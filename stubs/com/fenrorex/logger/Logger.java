// Stand-in for the app's logger module, which is not part of this code.
package com.fenrorex.logger;

import android.util.Log;

public class Logger {
    private static final String TAG = "Logger";

    public static void i(String message) {
        Log.i(TAG, message);
    }

    public static void d(String message) {
        Log.d(TAG, message);
    }
}
