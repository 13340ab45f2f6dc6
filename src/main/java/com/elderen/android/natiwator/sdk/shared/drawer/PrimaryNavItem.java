/*
 * Adds a description line and its colour to the base item, both set through chained calls that
 * return the item itself.
 */
package com.elderen.android.natiwator.sdk.shared.drawer;

/**
 * Пункт меню первого уровня: значок, название и, при необходимости, описание под ним.
 */
public class PrimaryNavItem extends NavDrawerItem<PrimaryNavItem> {

    public PrimaryNavItem withDescription(String description) {
        // Only a plain string is accepted; it overwrites any earlier description.
        this.description = new NavStringHolder(description);
        return this;
    }

    public PrimaryNavItem withDescriptionTextColor(int descriptionTextColor) {
        this.descriptionTextColor = descriptionTextColor;
        return this;
    }
}
