/*
 * Prints and parses one day through a single shared Joda pattern; Joda formatters are immutable,
 * so the static one serves all threads.
 */
package com.elderen.android.sdk.shared.views.formatters;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * A date as dd.MM.yyyy; the parsed value is the start of that day.
 */
public class OrmDateFormatter implements OrmValueFormatter<DateTime> {
    private static final DateTimeFormatter DATE = DateTimeFormat.forPattern("dd.MM.yyyy");

    @Override
    public String viewFormat(DateTime value) {
        return value != null ? DATE.print(value) : "";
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
        // Blank text means no value; text that does not fit the pattern throws
        // IllegalArgumentException.
        return text.isEmpty() ? null : DATE.parseDateTime(text);
    }
}
