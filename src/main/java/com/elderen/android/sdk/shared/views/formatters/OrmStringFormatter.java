/*
 * Passes text through unchanged in both directions; null shows as an empty string.
 */
package com.elderen.android.sdk.shared.views.formatters;

/**
 * Text shown and edited as it is.
 */
public class OrmStringFormatter implements OrmValueFormatter<String> {

    @Override
    public String viewFormat(String value) {
        return value != null ? value : "";
    }

    @Override
    public String rawFormat(String value) {
        return viewFormat(value);
    }

    @Override
    public boolean isEmpty(String value) {
        // Unlike the other formatters here, an empty string also counts as no value.
        return value == null || value.isEmpty();
    }

    @Override
    public String parse(String source) {
        return source;
    }
}
