/*
 * Shows an enumeration value by its getName text and uses the same text for editing. Typed text
 * never turns back into a value.
 */
package com.elderen.android.sdk.shared.views.formatters;

import com.elderen.android.sdk.core.models.core.OrmEnumeration;

/**
 * A value of an enumeration by its name. Such values are chosen from a list, not typed: text
 * parses to no value.
 */
public class OrmEnumerationFormatter<T extends OrmEnumeration> implements OrmValueFormatter<T> {

    @Override
    public String viewFormat(T value) {
        return value != null ? value.getName() : "";
    }

    @Override
    public String rawFormat(T value) {
        return viewFormat(value);
    }

    @Override
    public boolean isEmpty(T value) {
        return value == null;
    }

    @Override
    public T parse(String source) {
        // Always null, whatever the text, because a typed name is never looked up.
        return null;
    }
}
