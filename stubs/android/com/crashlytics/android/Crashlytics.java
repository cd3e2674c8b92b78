/*
 * Stand-in for Fabric Crashlytics (com.crashlytics.sdk.android), which no registry serves any more.
 * Only the members the app calls: reports go to the Android log instead of Fabric.
 */
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    private static final String TAG = "Crashlytics";

    public static void logException(Throwable throwable) {
        Log.e(TAG, String.valueOf(throwable), throwable);
    }

    public static void setUserEmail(String email) {
        Log.i(TAG, "user " + email);
    }
}
