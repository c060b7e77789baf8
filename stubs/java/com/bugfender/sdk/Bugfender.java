/*
 * Only d and e exist here, unlike the full SDK.
 */
package com.bugfender.sdk;

import android.util.Log;

/**
 * Stand-in for the Bugfender remote logging SDK, which no registry serves: the two calls that
 * app.storage.SpyderLog makes, written to the device log instead of a remote service.
 */
public abstract class Bugfender {

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }
}
