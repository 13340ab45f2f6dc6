/*
 * A menu entry that OrmGridFragment adds with addAction and calls back when the entry is picked.
 */
package com.elderen.android.sdk.shared.fragments;

/**
 * An action that a grid offers in its menu (create an element, a group...).
 */
public abstract class OrmAction {

    /**
     * The menu title; null shows "add".
     */
    public String getTitle() {
        return null;
    }

    public abstract void onActionClicked();
}
