/*
 * Wraps android.util.Log, adding a fixed prefix to every tag and gating each level on LOG_LEVEL.
 * Each method returns Android's result, or 0 when the call is suppressed.
 */
package com.fennerio.utils;

public class Log {
    /**
     * Raising this to WARN would silence d and i while w and e still log; ERROR would leave only
     * e.
     */
    private static final int LOG_LEVEL = android.util.Log.DEBUG;
    private static final String TAG_PREFIX = "com.lottrucks.fennerio";

    /**
     * Each method logs when LOG_LEVEL is at most its android.util.Log level, so all of them log.
     * Tag "Main" becomes "com.lottrucks.fennerioMain".
     */
    public static int d(String tag, String message) {
        return LOG_LEVEL <= android.util.Log.DEBUG ? android.util.Log.d(TAG_PREFIX + tag, message) : 0;
    }

    public static int i(String tag, String message) {
        return LOG_LEVEL <= android.util.Log.INFO ? android.util.Log.i(TAG_PREFIX + tag, message) : 0;
    }

    public static int w(String tag, String message) {
        return LOG_LEVEL <= android.util.Log.WARN ? android.util.Log.w(TAG_PREFIX + tag, message) : 0;
    }

    public static int w(String tag, Throwable t) {
        return LOG_LEVEL <= android.util.Log.WARN ? android.util.Log.w(TAG_PREFIX + tag, t) : 0;
    }

    public static int e(String tag, String message) {
        return LOG_LEVEL <= android.util.Log.ERROR ? android.util.Log.e(TAG_PREFIX + tag, message) : 0;
    }

    /**
     * Ignores LOG_LEVEL and never logs, so verbose output is always dropped.
     */
    public static int v(String tag, String message) {
        return 0;
    }
}
