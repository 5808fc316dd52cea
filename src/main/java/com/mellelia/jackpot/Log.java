package com.mellelia.jackpot;

/**
 * Plugin log over android.util.Log with the tag "jackpot".
 */
public final class Log {
    private static final String TAG = "jackpot";

    // String.valueOf: android.util.Log refuses a null message, and callers pass e.getMessage().
    public static void d(String msg) {
        android.util.Log.d(TAG, String.valueOf(msg));
    }

    public static void d(String msg, Throwable tr) {
        android.util.Log.d(TAG, msg, tr);
    }

    public static void e(String msg) {
        android.util.Log.e(TAG, String.valueOf(msg));
    }

    public static void e(String msg, Throwable tr) {
        android.util.Log.e(TAG, msg, tr);
    }

    private Log() {
    }
}
