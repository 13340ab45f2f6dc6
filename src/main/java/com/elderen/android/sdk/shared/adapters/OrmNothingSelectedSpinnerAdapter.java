/*
 * Decorates another spinner adapter with one leading row that maps to null, so positions 1..n map
 * to the inner adapter's 0..n-1 and every lookup shifts by one. Loading, the item list, the view
 * factory and release are passed to the inner adapter, and its data-set notifications are
 * forwarded so the spinner redraws when the inner items change. Views made for the extra row carry
 * a private tag object, so they are never handed to the inner adapter for reuse.
 */
package com.elderen.android.sdk.shared.adapters;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elderen.android.sdk.R;
import com.elderen.android.sdk.shared.factories.SpinnerViewFactory;

import java.util.List;

import io.reactivex.Completable;

/**
 * Wraps a spinner adapter and puts a "not selected" row at position 0, which stands for null:
 * the spinner shows it while the bound value is empty. With nothingSelectable the row is also
 * offered in the drop-down, so the user can clear the value.
 *
 * @param <T> item type
 */
public class OrmNothingSelectedSpinnerAdapter<T> extends OrmSpinnerAdapter<T> {

    /**
     * Identity marker set as the tag of every view made for row 0; it is compared with ==, so no
     * other tag can match it.
     */
    private static final Object NOTHING_TAG = new Object();

    private final OrmSpinnerAdapter<T> adapter;
    private final String nothingText;
    private final boolean nothingSelectable;

    public OrmNothingSelectedSpinnerAdapter(OrmSpinnerAdapter<T> adapter, Context context, Class<T> modelClass) {
        // By default the row shows the not-selected text from resources and cannot be picked in
        // the drop-down.
        this(adapter, context, modelClass, context.getString(R.string.msg_not_selected), false);
    }

    public OrmNothingSelectedSpinnerAdapter(OrmSpinnerAdapter<T> adapter, Context context, Class<T> modelClass, String nothingText, boolean nothingSelectable) {
        super(context, modelClass);
        this.adapter = adapter;
        this.nothingText = nothingText;
        this.nothingSelectable = nothingSelectable;
        // Without this observer, a reload of the inner adapter would change its items while the
        // spinner kept the old count.
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                notifyDataSetInvalidated();
            }
        });
    }

    public OrmSpinnerAdapter<T> getAdapter() {
        return adapter;
    }

    @Override
    public SpinnerViewFactory<T> getViewFactory() {
        return adapter.getViewFactory();
    }

    @Override
    public void setViewFactory(SpinnerViewFactory<T> viewFactory) {
        adapter.setViewFactory(viewFactory);
    }

    @Override
    public Completable reload() {
        return adapter.reload();
    }

    @Override
    public List<T> getItemList() {
        return adapter.getItemList();
    }

    @Override
    public int getCount() {
        return adapter.getCount() + 1;
    }

    /**
     * Null at position 0.
     */
    @Override
    public T getItem(int position) {
        return position == 0 ? null : adapter.getItem(position - 1);
    }

    /**
     * 0 for null, -1 for a value that isn't listed.
     */
    @Override
    public int getPosition(T value) {
        if (value == null)
            return 0;
        int position = adapter.getPosition(value);
        // Example: inner position 2 becomes 3, while the inner -1 stays -1 instead of turning into
        // 0, which would select the null row.
        return position < 0 ? -1 : position + 1;
    }

    @Override
    public boolean isEnabled(int position) {
        return position != 0 || nothingSelectable;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Must be false because row 0 may be disabled, so the spinner has to ask isEnabled for
        // each row.
        return false;
    }

    /**
     * One view type, as a Spinner requires: the "not selected" rows carry a tag, so that neither
     * side gets the other's view to reuse.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (position == 0)
            return nothingView(parent, R.layout.spinner_item, convertView);
        // A tagged view recycled from row 0 is replaced by null, so the inner adapter builds its
        // own view instead of rebinding a not-selected row.
        return adapter.getView(position - 1, isNothingView(convertView) ? null : convertView, parent);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        if (position == 0) {
            if (nothingSelectable)
                return nothingView(parent, R.layout.spinner_item_dropdown, convertView);
            // When the row may not be picked, the drop-down gets a blank tagged view instead of
            // the text, so there is nothing to choose there.
            View empty = new View(getContext());
            empty.setTag(NOTHING_TAG);
            return empty;
        }
        return adapter.getDropDownView(position - 1, isNothingView(convertView) ? null : convertView, parent);
    }

    private static boolean isNothingView(View view) {
        return view != null && view.getTag() == NOTHING_TAG;
    }

    private View nothingView(ViewGroup parent, int layout, View convertView) {
        // Reuses the recycled view only when it is a tagged TextView; the blank drop-down
        // placeholder is tagged but is not a TextView, so a new view is inflated for it.
        TextView view = isNothingView(convertView) && convertView instanceof TextView ? (TextView) convertView
                : (TextView) LayoutInflater.from(getContext()).inflate(layout, parent, false);
        view.setTag(NOTHING_TAG);
        view.setText(nothingText);
        return view;
    }

    @Override
    public void release() {
        adapter.release();
    }
}
