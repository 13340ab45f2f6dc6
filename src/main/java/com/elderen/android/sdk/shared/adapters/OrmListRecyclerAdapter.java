/*
 * Keeps an in-memory list as the recycler's items. createFilter starts each load with an empty
 * list, and the select statement returns the list to show. fetchObjects then either takes that
 * list as the items or appends it to them.
 */
package com.elderen.android.sdk.shared.adapters;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Completable;

/**
 * Recycler adapter over a list in memory: the select statement hands in the list to show (a
 * document's items, rows that a report got), which the adapter keeps as it is.
 *
 * @param <T> item type
 */
public class OrmListRecyclerAdapter<T> extends OrmRecyclerAdapter<T, List<T>> {

    private List<T> items = new ArrayList<>();

    public OrmListRecyclerAdapter(Context context, Class<T> modelClass) {
        super(context, modelClass);
    }

    @Override
    protected List<T> createFilter() {
        return new ArrayList<>();
    }

    @Override
    protected Completable fetchObjects(List<T> filter, boolean clear) {
        return Completable.fromAction(() -> {
            // A select statement that returns null yields no rows rather than a null items list.
            List<T> list = filter != null ? filter : new ArrayList<>();
            // On a reload the handed-in list itself becomes the items, so later loadMore appends
            // go into the list the statement returned.
            if (clear)
                items = list;
            else
                items.addAll(list);
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemPosition(T value) {
        return items.indexOf(value);
    }

    @Override
    public List<T> getItemList() {
        return items;
    }
}
