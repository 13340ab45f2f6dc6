/*
 * Dispatches clicks on a document-list action-mode menu to one of four listener callbacks: delete,
 * copy, mark posted and mark unposted. getMenuId names the menu resource, and onActionItemClicked
 * compares the clicked item id against each action id in turn, so at most one callback runs per
 * click.
 */
package com.elderen.android.rmk.shared.adapters;

import android.view.MenuItem;

import androidx.appcompat.view.ActionMode;

import com.elderen.android.rmk.R;
import com.elderen.android.sdk.shared.adapters.action.ActionModeAdapter;

public class DocumentActionAdapter
        implements ActionModeAdapter {

    private DocumentActionListener mListener;

    public DocumentActionAdapter(DocumentActionListener listener) {
        mListener = listener;
    }

    public DocumentActionListener getListener() {
        return mListener;
    }

    public void setListener(DocumentActionListener listener) {
        this.mListener = listener;
    }

    public interface DocumentActionListener {
        void delete();

        void copy();

        void makePosted();

        void makeUnposted();
    }

    @Override
    public int getMenuId() {
        return R.menu.action_menu_document_list;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // A null listener makes every click unhandled, including the four known ids.
        if (mListener == null)
            return false;

        int id = item.getItemId();
        if (id == R.id.action_delete) {
            mListener.delete();
            return true;
        }

        if (id == R.id.action_copy) {
            mListener.copy();
            return true;
        }

        if (id == R.id.action_make_posted) {
            mListener.makePosted();
            return true;
        }

        if (id == R.id.action_make_unposted) {
            mListener.makeUnposted();
            return true;
        }

        // Any other item id returns false, so the click counts as not handled here.
        return false;
    }

}
