/*
 * Base of every drawer item: it holds the text, icons, colours, nesting level, identifier, tag and
 * click listener, which the drawer reads from package-private fields. Each with* setter stores one
 * value and returns this cast to T. That is correct only when a subclass names itself as T, as
 * PrimaryNavItem does with NavDrawerItem<PrimaryNavItem>. The chain then keeps the subclass type,
 * so withName(...).withDescription(...) compiles on a PrimaryNavItem.
 */
package com.elderen.android.natiwator.sdk.shared.drawer;

import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * Пункт бокового меню. T is the item's own class, so that the chained with* calls keep it.
 */
@SuppressWarnings("unchecked")
public abstract class NavDrawerItem<T extends NavDrawerItem<T>> {

    /**
     * Called on a click on the item. Returning false closes the drawer afterwards; true means the
     * listener handled the click itself.
     */
    public interface OnItemClickListener {
        /**
         * drawerItem is the clicked item, so one listener can serve several items and tell them
         * apart by getIdentifier() or getTag().
         */
        boolean onItemClick(View view, int position, NavDrawerItem<?> drawerItem);
    }

    /** -1 is no identifier: a lookup by 0 or any other id never finds an item without one. */
    long identifier = -1;
    Object tag;
    boolean selectable = true;
    NavStringHolder name;
    NavStringHolder description;
    Drawable icon;
    Drawable selectedIcon;
    /**
     * Boxed, so a colour that was never set stays null here instead of a real colour value such as
     * 0.
     */
    Integer textColor;
    Integer selectedTextColor;
    Integer descriptionTextColor;
    /**
     * Starts at 1; SecondaryNavItem.withLevel is the setter that changes it.
     */
    int level = 1;
    OnItemClickListener onItemClickListener;

    public long getIdentifier() {
        return identifier;
    }

    public Object getTag() {
        return tag;
    }

    public T withIdentifier(long identifier) {
        this.identifier = identifier;
        // Erasure makes this cast unchecked at runtime. A subclass that declares the wrong T fails
        // later, with ClassCastException, where the caller uses the result.
        return (T) this;
    }

    public T withTag(Object tag) {
        this.tag = tag;
        return (T) this;
    }

    public T withSelectable(boolean selectable) {
        this.selectable = selectable;
        return (T) this;
    }

    public T withName(int nameRes) {
        // Replaces any earlier name, including one given as a string; the resource is resolved
        // only when the text is read.
        this.name = new NavStringHolder(nameRes);
        return (T) this;
    }

    public T withName(String name) {
        this.name = new NavStringHolder(name);
        return (T) this;
    }

    public T withIcon(Drawable icon) {
        this.icon = icon;
        return (T) this;
    }

    public T withSelectedIcon(Drawable selectedIcon) {
        this.selectedIcon = selectedIcon;
        return (T) this;
    }

    public T withTextColor(int textColor) {
        this.textColor = textColor;
        return (T) this;
    }

    public T withSelectedTextColor(int selectedTextColor) {
        this.selectedTextColor = selectedTextColor;
        return (T) this;
    }

    public T withOnDrawerItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
        return (T) this;
    }
}
