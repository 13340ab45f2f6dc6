/*
 * Holds an item's text either as a ready string or as a string resource id, and getText returns
 * whichever the constructor set, reading a resource through the context passed in.
 */
package com.elderen.android.natiwator.sdk.shared.drawer;

import android.content.Context;

/**
 * Текст пункта бокового меню: строка или строковый ресурс, который читается при отображении.
 */
public class NavStringHolder {

    private final String text;
    private final int textRes;

    public NavStringHolder(String text) {
        this.text = text;
        // 0 marks "no resource": getText returns the plain string whenever textRes is 0, so new
        // NavStringHolder(0) yields null text.
        this.textRes = 0;
    }

    public NavStringHolder(int textRes) {
        this.text = null;
        this.textRes = textRes;
    }

    /**
     * The resource is read with the given context, so a holder built before a locale change
     * shows the current text.
     */
    public String getText(Context context) {
        return textRes != 0 ? context.getString(textRes) : text;
    }
}
