/*
 * Forwards debug and error messages, with an optional throwable, to android.util.Log under the
 * caller's tag, adding no filtering or formatting of its own.
 */
package com.meldelix.sdk.mobileads.util;

import android.util.Log;

/**
 * The ad SDK's logging, passed on to android.util.Log.
 */
public class AdLog {

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }

    public static void e(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }
}
