package com.elderen.android.sdk.shared.views.formatters;

/**
 * Turns a field's value into the text of a control and the user's text back into a value.
 *
 * @param <T> the type of the value
 */
public interface OrmValueFormatter<T> {

    /** The text shown while the control is not being edited. */
    String viewFormat(T value);

    /** The text put into the control for editing. */
    String rawFormat(T value);

    /** Whether the value counts as no value: the control then shows its hint. */
    boolean isEmpty(T value);

    /**
     * The value the user's text stands for.
     *
     * @throws IllegalArgumentException when the text is no such value
     */
    T parse(String source);
}
