/*
 * Static helpers that pick the first non-null of several values and create a Snackbar from text or
 * from a string resource.
 */
package com.elderen.android.sdk.shared.utils;

import android.view.View;

import com.google.android.material.snackbar.Snackbar;

/**
 * Small helpers of the platform.
 */
public final class Utils {
    private Utils() {
    }

    /** The first value that isn't null, or null. */
    @SafeVarargs
    public static <T> T firstNonNull(T... values) {
        // A null array gives null, and firstNonNull(null, "a", "b") gives "a".
        if (values != null)
            for (T value : values)
                if (value != null)
                    return value;
        return null;
    }

    /**
     * The Snackbar is returned without being shown; the caller calls show.
     */
    public static Snackbar makeSnackBar(View view, CharSequence text, int duration) {
        return Snackbar.make(view, text, duration);
    }

    public static Snackbar makeSnackBar(View view, int textResId, int duration) {
        return Snackbar.make(view, textResId, duration);
    }
}
