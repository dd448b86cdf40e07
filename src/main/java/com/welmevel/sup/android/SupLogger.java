/*
 * Holds no state, so a single instance can be shared across the parts AppContext builds. The v, d,
 * i, w and e methods map to logcat priorities VERBOSE through ERROR, and the three-argument e adds
 * the throwable's stack trace.
 */
package com.welmevel.sup.android;

import android.util.Log;

/**
 * The app's logger; every call goes to android.util.Log with the given tag.
 */
public class SupLogger {

    public void v(String tag, String message) {
        Log.v(tag, message);
    }

    public void d(String tag, String message) {
        Log.d(tag, message);
    }

    public void i(String tag, String message) {
        Log.i(tag, message);
    }

    public void w(String tag, String message) {
        Log.w(tag, message);
    }

    public void e(String tag, String message) {
        Log.e(tag, message);
    }

    public void e(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }
}
