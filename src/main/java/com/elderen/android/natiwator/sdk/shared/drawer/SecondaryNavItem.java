/*
 * Adds to the base item a setter for its nesting level, the field that starts at 1 in
 * NavDrawerItem.
 */
package com.elderen.android.natiwator.sdk.shared.drawer;

/**
 * Вложенный пункт меню. Its level sets its indent: level 2 lines up with the text of the group.
 */
public class SecondaryNavItem extends NavDrawerItem<SecondaryNavItem> {

    public SecondaryNavItem withLevel(int level) {
        this.level = level;
        return this;
    }
}
