/*
 * Maps a click on the delete item of an action-mode menu to a listener callback. getMenuId names
 * the menu resource to inflate, and onActionItemClicked forwards the delete item to whichever
 * listener is current, which the setter can replace at any time.
 */
package com.elderen.android.rmk.shared.adapters;

import android.view.MenuItem;

import androidx.appcompat.view.ActionMode;

import com.elderen.android.rmk.R;
import com.elderen.android.sdk.shared.adapters.action.ActionModeAdapter;

public class DeleteActionAdapter
        implements ActionModeAdapter {

    private DocumentItemsActionListener mListener;

    public DeleteActionAdapter(DocumentItemsActionListener listener) {
        this.mListener = listener;
    }

    public DocumentItemsActionListener getListener() {
        return mListener;
    }

    public void setListener(DocumentItemsActionListener listener) {
        this.mListener = listener;
    }

    public interface DocumentItemsActionListener {
        void delete();
    }

    @Override
    public int getMenuId() {
        return R.menu.action_menu_delete;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // Without a listener, every click is reported as not handled, even the delete item.
        if (mListener == null)
            return false;

        if (item.getItemId() == R.id.action_delete) {
            mListener.delete();
            return true;
        }

        return false;
    }

}
