/*
 * Stand-in for Fabric Answers (com.crashlytics.sdk.android:answers), which no registry serves any more.
 * Custom events go to the Android log instead of Fabric.
 */
package com.crashlytics.android.answers;

import android.util.Log;

public class Answers {
    private static final Answers INSTANCE = new Answers();

    public static Answers getInstance() {
        return INSTANCE;
    }

    public void logCustom(CustomEvent event) {
        Log.i("Answers", event.toString());
    }
}
