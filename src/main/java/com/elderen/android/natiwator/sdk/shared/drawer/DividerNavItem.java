/*
 * A separator line in the drawer list; NavDrawer draws it one dp high.
 */
package com.elderen.android.natiwator.sdk.shared.drawer;

/**
 * Разделитель пунктов меню. It is never selected and has no click.
 */
public class DividerNavItem extends NavDrawerItem<DividerNavItem> {

    public DividerNavItem() {
        this.selectable = false;
    }
}
