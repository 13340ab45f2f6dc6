package com.elderen.android.sdk.shared.factories;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elderen.android.sdk.R;
import com.elderen.android.sdk.shared.helpers.StringHelper;

/**
 * Spinner rows that show an item's text.
 *
 * @param <T> item type
 */
public class DefaultSpinnerViewFactory<T> extends SpinnerViewFactory<T> {

    @Override
    public View getView(Context context, T item, int position, View convertView, ViewGroup parent) {
        return bind(context, item, R.layout.spinner_item, convertView, parent);
    }

    @Override
    public View getDropDownView(Context context, T item, int position, View convertView, ViewGroup parent) {
        return bind(context, item, R.layout.spinner_item_dropdown, convertView, parent);
    }

    private View bind(Context context, T item, int layout, View convertView, ViewGroup parent) {
        TextView view = convertView instanceof TextView ? (TextView) convertView
                : (TextView) LayoutInflater.from(context).inflate(layout, parent, false);
        view.setText(StringHelper.toString(item, R.string.unavailable));
        return view;
    }
}
