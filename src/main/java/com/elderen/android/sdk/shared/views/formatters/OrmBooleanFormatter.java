/*
 * Formats a flag as the YES or NO text and parses it back. Parsing trims the text and accepts
 * those words, or true and false, in any case.
 */
package com.elderen.android.sdk.shared.views.formatters;

/**
 * A flag as "Да" or "Нет".
 */
public class OrmBooleanFormatter implements OrmValueFormatter<Boolean> {
    private static final String YES = "Да";
    private static final String NO = "Нет";

    @Override
    public String viewFormat(Boolean value) {
        return value == null ? "" : value ? YES : NO;
    }

    @Override
    public String rawFormat(Boolean value) {
        return viewFormat(value);
    }

    @Override
    public boolean isEmpty(Boolean value) {
        return value == null;
    }

    @Override
    public Boolean parse(String source) {
        String text = source != null ? source.trim() : "";
        // Blank text parses to no value. Any other unknown word throws IllegalArgumentException,
        // which the edit field treats as text that is not yet a value.
        if (text.isEmpty())
            return null;
        if (text.equalsIgnoreCase(YES) || text.equalsIgnoreCase("true"))
            return Boolean.TRUE;
        if (text.equalsIgnoreCase(NO) || text.equalsIgnoreCase("false"))
            return Boolean.FALSE;
        throw new IllegalArgumentException(source);
    }
}
