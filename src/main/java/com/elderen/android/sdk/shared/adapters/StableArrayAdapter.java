/*
 * Array adapter that reports each row's position as its id and declares its ids stable, so a list
 * view can track checked rows by id while ArrayAdapter handles the items unchanged.
 */
package com.elderen.android.sdk.shared.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Array adapter whose item ids are the items' positions in the list it was given, kept across
 * changes of the checked rows of a list view.
 *
 * @param <T> item type
 */
public class StableArrayAdapter<T> extends ArrayAdapter<T> {

    public StableArrayAdapter(Context context, int resource, List<T> objects) {
        super(context, resource, objects);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }
}
