/*
 * Prints a moment through DateTimeHelper. Parsing takes the first of three patterns, from full
 * time down to date only, that fits the whole trimmed text.
 */
package com.elderen.android.sdk.shared.views.formatters;

import com.elderen.android.sdk.shared.helpers.DateTimeHelper;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * A moment as dd.MM.yyyy HH:mm:ss; the text may leave out the seconds or the whole time.
 */
public class OrmDateTimeFormatter implements OrmValueFormatter<DateTime> {
    private static final DateTimeFormatter[] PATTERNS = {
            DateTimeFormat.forPattern("dd.MM.yyyy HH:mm:ss"),
            DateTimeFormat.forPattern("dd.MM.yyyy HH:mm"),
            DateTimeFormat.forPattern("dd.MM.yyyy")};

    @Override
    public String viewFormat(DateTime value) {
        return DateTimeHelper.standartFormat(value);
    }

    @Override
    public String rawFormat(DateTime value) {
        return viewFormat(value);
    }

    @Override
    public boolean isEmpty(DateTime value) {
        return value == null;
    }

    @Override
    public DateTime parse(String source) {
        String text = source != null ? source.trim() : "";
        if (text.isEmpty())
            return null;
        IllegalArgumentException error = null;
        // Joda's parseDateTime needs the whole text to fit, so a date with hours and minutes fails
        // the first pattern and is taken by the second.
        for (DateTimeFormatter pattern : PATTERNS) {
            try {
                return pattern.parseDateTime(text);
            } catch (IllegalArgumentException e) {
                error = e;
            }
        }
        // When no pattern fits, the error thrown comes from the date-only pattern, the last one
        // tried.
        throw error;
    }
}
