/*
 * Only logs exceptions locally; Crashlytics itself sends them as non-fatal reports.
 */
package com.google.firebase.crashlytics;

import android.util.Log;

/**
 * Stand-in for the cloud crash reporting client (its cloud can't be reached from here and needs a
 * project's keys): the members that the app calls, writing each report to the device log.
 */
public class FirebaseCrashlytics {

    private static final String TAG = "FirebaseCrashlytics";

    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    /**
     * Reports a handled exception
     *
     * @param throwable Exception
     */
    public void recordException(Throwable throwable) {
        Log.w(TAG, "Non-fatal exception", throwable);
    }
}
