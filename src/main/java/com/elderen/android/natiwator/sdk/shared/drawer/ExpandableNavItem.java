/*
 * A menu group holding its sub-items; NavDrawer shows them below the group while expanded is set,
 * and each click flips the flag.
 */
package com.elderen.android.natiwator.sdk.shared.drawer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Группа пунктов меню. A click on it shows or hides its sub-items below it.
 */
public class ExpandableNavItem extends NavDrawerItem<ExpandableNavItem> {

    final List<NavDrawerItem<?>> subItems = new ArrayList<>();
    /**
     * Set by clicks, by Adapter.expand and by restored state, and read by Adapter.refresh.
     */
    boolean expanded;

    public ExpandableNavItem withSubItems(NavDrawerItem<?>... subItems) {
        this.subItems.addAll(Arrays.asList(subItems));
        return this;
    }

    public List<NavDrawerItem<?>> getSubItems() {
        return subItems;
    }
}
