/*
 * Gives the id of the menu shown in an action mode and handles clicks on its items, returning
 * through the boolean whether a click was handled.
 */
package com.elderen.android.sdk.shared.adapters.action;

import android.view.MenuItem;

import androidx.appcompat.view.ActionMode;

/**
 * The menu of a grid's action mode (started by a long press that selects items) and what its
 * items do with the selection.
 */
public interface ActionModeAdapter {

    int getMenuId();

    boolean onActionItemClicked(ActionMode mode, MenuItem item);
}
