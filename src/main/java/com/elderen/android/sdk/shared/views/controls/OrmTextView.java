/*
 * Shows a bound value as read-only text. The controller calls show on registration, on each change
 * while attached and on refresh; attachment to the window decides when the observable is followed.
 */
package com.elderen.android.sdk.shared.views.controls;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.elderen.android.sdk.shared.views.formatters.OrmValueFormatter;

import io.reactivex.Completable;

/**
 * A label bound to a value: shows it through the formatter's view form and follows its changes.
 */
public class OrmTextView<T> extends AppCompatTextView {
    private final OrmViewController<T> controller = new OrmViewController<>(this::show);

    public OrmTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void register(OrmComputedObservable<T> observable, OrmValueObserver<T> observer, OrmValueFormatter<T> formatter) {
        controller.register(observable, observer, formatter);
    }

    public Completable refresh() {
        return controller.refresh();
    }

    private void show(T value) {
        // Always the view form, since a label is never edited. With a formatter set, no value
        // shows as empty text.
        setText(controller.format(value, false));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (controller.isRegistered()) {
            controller.bind();
            show(controller.getValue());
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        controller.unbind();
        super.onDetachedFromWindow();
    }
}
