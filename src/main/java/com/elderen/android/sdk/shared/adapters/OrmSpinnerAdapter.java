/*
 * Base of the spinner adapters: subclasses fill the shared items list in reload and notify, while
 * the count, item lookup and positions read that list directly. The closed row and the drop-down
 * rows are both drawn by the view factory, which must be set before the spinner shows.
 */
package com.elderen.android.sdk.shared.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.elderen.android.sdk.shared.factories.SpinnerViewFactory;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Completable;

/**
 * Spinner adapter: its items come from reload(), its rows from the spinner view factory.
 *
 * @param <T> item type
 */
public abstract class OrmSpinnerAdapter<T> extends OrmBaseAdapter<T> {

    private SpinnerViewFactory<T> viewFactory;

    /**
     * Protected so that reload and release in subclasses can replace the list; getItemList returns
     * this same list, not a copy.
     */
    protected List<T> items = new ArrayList<>();

    protected OrmSpinnerAdapter(Context context, Class<T> modelClass) {
        super(context, modelClass);
    }

    public SpinnerViewFactory<T> getViewFactory() {
        return viewFactory;
    }

    public void setViewFactory(SpinnerViewFactory<T> viewFactory) {
        this.viewFactory = viewFactory;
        notifyDataSetChanged();
    }

    /**
     * Loads the items again and tells the spinner when they are in.
     */
    public abstract Completable reload();

    public List<T> getItemList() {
        return items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public T getItem(int position) {
        return items.get(position);
    }

    /**
     * Position of the item equal to the value, -1 when it isn't listed.
     */
    public int getPosition(T value) {
        // Matches by equals, so a freshly loaded object equal to the bound value is found; the
        // first match wins when items repeat.
        return items.indexOf(value);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return viewFactory.getView(getContext(), getItem(position), position, convertView, parent);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return viewFactory.getDropDownView(getContext(), getItem(position), position, convertView, parent);
    }
}
