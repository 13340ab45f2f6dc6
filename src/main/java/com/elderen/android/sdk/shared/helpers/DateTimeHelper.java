/*
 * Formats Joda DateTime values as day.month.year text, with or without the time, and gives an
 * empty string for null.
 */
package com.elderen.android.sdk.shared.helpers;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Dates and times as the user reads them; null gives an empty text.
 */
public final class DateTimeHelper {
    /**
     * Joda formatters are immutable and thread-safe, so one shared instance serves all callers;
     * print uses the value's own time zone.
     */
    private static final DateTimeFormatter DATE = DateTimeFormat.forPattern("dd.MM.yyyy");
    private static final DateTimeFormatter DATE_TIME = DateTimeFormat.forPattern("dd.MM.yyyy HH:mm:ss");

    private DateTimeHelper() {
    }

    /** Date and time, such as 05.03.2024 14:07:09. */
    public static String standartFormat(DateTime value) {
        return value != null ? DATE_TIME.print(value) : "";
    }

    /** The date, such as 05.03.2024. */
    public static String dateFormat(DateTime value) {
        return value != null ? DATE.print(value) : "";
    }
}
