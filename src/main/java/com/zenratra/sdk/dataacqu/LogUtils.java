package com.zenratra.sdk.dataacqu;

import android.util.Log;

public class LogUtils {
    private static final String TAG = "EventData";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void e(String msg) {
        // Callers pass exception messages, which may be null.
        Log.e(TAG, String.valueOf(msg));
    }
}
