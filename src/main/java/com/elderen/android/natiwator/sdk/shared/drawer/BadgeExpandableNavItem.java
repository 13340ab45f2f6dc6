/*
 * Adds a short badge text to a menu group, which NavDrawer shows to the right of the name; the
 * overridden builder methods keep a chain typed as this class so withBadge can follow them.
 */
package com.elderen.android.natiwator.sdk.shared.drawer;

/**
 * Группа пунктов меню с бейджем: короткий текст справа от названия, например остаток денег.
 * An empty badge is not shown.
 */
public class BadgeExpandableNavItem extends ExpandableNavItem {

    /**
     * NavDrawer reads this when it binds the row. A null holder or empty text hides the badge.
     */
    NavStringHolder badge;

    public BadgeExpandableNavItem withBadge(NavStringHolder badge) {
        this.badge = badge;
        return this;
    }

    /**
     * A plain string is wrapped so that every badge goes through NavStringHolder.
     */
    public BadgeExpandableNavItem withBadge(String badge) {
        return withBadge(new NavStringHolder(badge));
    }

    // The calls that come before withBadge in a chain keep this class.

    @Override
    public BadgeExpandableNavItem withName(int nameRes) {
        super.withName(nameRes);
        return this;
    }

    @Override
    public BadgeExpandableNavItem withIdentifier(long identifier) {
        super.withIdentifier(identifier);
        return this;
    }

    @Override
    public BadgeExpandableNavItem withSelectable(boolean selectable) {
        super.withSelectable(selectable);
        return this;
    }
}
