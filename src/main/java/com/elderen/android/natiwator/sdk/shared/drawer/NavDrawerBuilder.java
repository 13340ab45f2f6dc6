/*
 * Collects the settings of a navigation drawer through chained calls and hands itself to the
 * NavDrawer constructor in build(). The fields are package-private so NavDrawer, in the same
 * package, reads them straight from the builder. Each setter only stores its argument and returns
 * the builder, so the calls may come in any order before build(). The two item lists are the only
 * state that grows: their setters append rather than replace.
 */
package com.elderen.android.natiwator.sdk.shared.drawer;

import android.app.Activity;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Собирает боковое меню активности: пункты, закреплённые внизу пункты, заголовок с профилями.
 */
public class NavDrawerBuilder {

    Activity activity;
    Toolbar toolbar;
    boolean actionBarDrawerToggle;
    NavAccountHeader accountHeader;
    boolean hasStableIds;
    NavDrawer.OnDrawerListener onDrawerListener;
    int drawerWidthRes;
    /**
     * Final and filled only by appending. The builder keeps its own lists, so adding to or
     * clearing the caller's list after the call leaves the drawer's items unchanged.
     */
    final List<NavDrawerItem<?>> drawerItems = new ArrayList<>();
    final List<NavDrawerItem<?>> stickyDrawerItems = new ArrayList<>();
    Bundle savedInstance;

    /**
     * The drawer wraps the content view that the activity has set, so setContentView comes first.
     */
    public NavDrawerBuilder withActivity(Activity activity) {
        this.activity = activity;
        return this;
    }

    public NavDrawerBuilder withToolbar(Toolbar toolbar) {
        this.toolbar = toolbar;
        return this;
    }

    /**
     * With a toolbar, its navigation button becomes the menu button that opens and closes the
     * drawer.
     */
    public NavDrawerBuilder withActionBarDrawerToggle(boolean actionBarDrawerToggle) {
        this.actionBarDrawerToggle = actionBarDrawerToggle;
        return this;
    }

    public NavDrawerBuilder withAccountHeader(NavAccountHeader accountHeader) {
        this.accountHeader = accountHeader;
        return this;
    }

    public NavDrawerBuilder withHasStableIds(boolean hasStableIds) {
        this.hasStableIds = hasStableIds;
        return this;
    }

    /**
     * The panel always covers the whole height of the window, so there is nothing to switch.
     */
    public NavDrawerBuilder withFullscreen(boolean fullscreen) {
        // The argument is not stored anywhere; the call only returns the builder so the chain goes
        // on.
        return this;
    }

    public NavDrawerBuilder withOnDrawerListener(NavDrawer.OnDrawerListener onDrawerListener) {
        this.onDrawerListener = onDrawerListener;
        return this;
    }

    public NavDrawerBuilder withDrawerWidthRes(int drawerWidthRes) {
        this.drawerWidthRes = drawerWidthRes;
        return this;
    }

    public NavDrawerBuilder withDrawerItems(List<NavDrawerItem<?>> drawerItems) {
        // Appends to what earlier calls added: two calls with [a, b] and then [c] give a, b, c. A
        // null list throws NullPointerException from addAll.
        this.drawerItems.addAll(drawerItems);
        return this;
    }

    /**
     * Sticky items stay at the bottom of the panel below the scrolling list.
     */
    public NavDrawerBuilder addStickyDrawerItems(NavDrawerItem<?>... stickyDrawerItems) {
        // An empty varargs call adds nothing; the items keep the order in which they were passed.
        this.stickyDrawerItems.addAll(Arrays.asList(stickyDrawerItems));
        return this;
    }

    /**
     * The selection and the open groups that {@link NavDrawer#saveInstanceState} wrote come back.
     */
    public NavDrawerBuilder withSavedInstance(Bundle savedInstance) {
        this.savedInstance = savedInstance;
        return this;
    }

    /**
     * A drawer built again on the same activity takes the place of the previous one.
     */
    public NavDrawer build() {
        // The new drawer reads this builder's fields, so every with* call must come before this
        // one.
        return new NavDrawer(this);
    }
}
