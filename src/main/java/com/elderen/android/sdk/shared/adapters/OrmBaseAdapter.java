/*
 * Common base of the list and spinner adapters: it holds the context and model class that
 * subclasses read through the getters, leaves getItem to them, and gives each row its position as
 * its id. Subclasses override release to drop what they load.
 */
package com.elderen.android.sdk.shared.adapters;

import android.content.Context;
import android.widget.BaseAdapter;

/**
 * Base of the platform's list and spinner adapters over models of one class.
 *
 * @param <T> item type
 */
public abstract class OrmBaseAdapter<T> extends BaseAdapter {

    private final Context context;
    private final Class<T> modelClass;

    protected OrmBaseAdapter(Context context, Class<T> modelClass) {
        this.context = context;
        this.modelClass = modelClass;
    }

    public Context getContext() {
        return context;
    }

    public Class<T> getModelClass() {
        return modelClass;
    }

    @Override
    public abstract T getItem(int position);

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Frees what the adapter holds; the screen calls it when its view goes away.
     */
    public void release() {
    }
}
