/*
 * Turns any value into display text. All three overloads end in toString(Object, String): the
 * one-argument form falls back to an empty string, and the resource form passes null so that it
 * can tell when to load its fallback text.
 */
package com.elderen.android.sdk.shared.helpers;

import com.elderen.android.sdk.ElderenPlatform;

/**
 * A value as text for the user: models, enumerations and numbers through their own toString,
 * dates as date and time. A null or empty result gives the fallback.
 */
public final class StringHelper {
    private StringHelper() {
    }

    public static String toString(Object value) {
        return toString(value, "");
    }

    public static String toString(Object value, int fallbackResId) {
        // A null fallback marks both a null value and an empty text, so either one loads the
        // resource string; a non-empty text is returned untouched.
        String text = toString(value, (String) null);
        return text != null ? text : ElderenPlatform.instance().getContext().getString(fallbackResId);
    }

    public static String toString(Object value, String fallback) {
        if (value == null)
            return fallback;
        String text = value instanceof org.joda.time.DateTime
                ? DateTimeHelper.standartFormat((org.joda.time.DateTime) value)
                : value.toString();
        return text == null || text.isEmpty() ? fallback : text;
    }
}
