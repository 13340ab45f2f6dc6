/*
 * Shows and edits a Long as its plain toString digits. parse drops whitespace before reading the
 * digits back.
 */
package com.elderen.android.sdk.shared.views.formatters;

/**
 * A whole number (a document or shift number) shown without grouping.
 */
public class OrmLongFormatter implements OrmValueFormatter<Long> {

    @Override
    public String viewFormat(Long value) {
        return value != null ? value.toString() : "";
    }

    @Override
    public String rawFormat(Long value) {
        return viewFormat(value);
    }

    @Override
    public boolean isEmpty(Long value) {
        return value == null;
    }

    /** @throws NumberFormatException when the text is no whole number */
    @Override
    public Long parse(String source) {
        String text = source != null ? source.replaceAll("\\s", "") : "";
        // Blank text gives null, not zero. Other characters, or a number beyond the long range,
        // make Long.valueOf throw NumberFormatException.
        return text.isEmpty() ? null : Long.valueOf(text);
    }
}
