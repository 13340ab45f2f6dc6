package com.elderen.android.sdk.shared.factories;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * Builds the closed row and the drop-down rows of a spinner.
 *
 * @param <T> item type
 */
public abstract class SpinnerViewFactory<T> extends BaseViewFactory {

    public abstract View getView(Context context, T item, int position, View convertView, ViewGroup parent);

    public abstract View getDropDownView(Context context, T item, int position, View convertView, ViewGroup parent);
}
