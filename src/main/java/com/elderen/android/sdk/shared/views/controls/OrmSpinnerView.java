/*
 * Binds a spinner's selection to an OrmViewController. show turns a value into a position by
 * searching the adapter for an equal item, and the overridden setSelection turns the user's pick
 * back into a value. A data set observer on the current adapter selects the value again whenever
 * items load or change. Binding follows window attachment.
 */
package com.elderen.android.sdk.shared.views.controls;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.widget.SpinnerAdapter;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatSpinner;

import com.elderen.android.sdk.core.database.validators.OrmValueValidator.ValidationResult;
import com.elderen.android.sdk.shared.adapters.OrmSpinnerAdapter;
import com.elderen.android.sdk.shared.views.formatters.OrmValueFormatter;

import java.util.Objects;

import io.reactivex.Completable;

/**
 * A drop-down list bound to a value: selects the adapter's item equal to the value (again each
 * time the adapter's data change) and writes the item the user picks back once the validators
 * accept it; a rejected pick returns to the stored value and shows the reason.
 */
public class OrmSpinnerView<T> extends AppCompatSpinner {
    private final OrmViewController<T> controller = new OrmViewController<>(this::show);
    private final DataSetObserver dataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            // Positions may shift after a reload, or the bound item may appear only then, so the
            // value is looked up again.
            if (controller.isRegistered())
                show(controller.getValue());
        }
    };
    private SpinnerAdapter observedAdapter;

    public OrmSpinnerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void register(OrmComputedObservable<T> observable, OrmValueObserver<T> observer, OrmValueFormatter<T> formatter) {
        controller.register(observable, observer, formatter);
    }

    public OrmViewController<T> getController() {
        return controller;
    }

    /** The bound value (not the selected item, which may still wait for the adapter's data). */
    public T getValue() {
        return controller.getValue();
    }

    /** Reloads an OrmSpinnerAdapter's items, then selects the bound value again. */
    public Completable refresh() {
        SpinnerAdapter adapter = getAdapter();
        if (adapter instanceof OrmSpinnerAdapter)
            return ((OrmSpinnerAdapter<?>) adapter).reload().andThen(controller.refresh());
        return controller.refresh();
    }

    @Override
    public void setAdapter(SpinnerAdapter adapter) {
        super.setAdapter(adapter);
        if (controller == null)
            return; // called while the spinner is being built
        // The observer moves from the previous adapter to the new one, so an old adapter no longer
        // changes this spinner's selection.
        if (observedAdapter != null)
            observedAdapter.unregisterDataSetObserver(dataSetObserver);
        observedAdapter = adapter;
        if (adapter != null)
            adapter.registerDataSetObserver(dataSetObserver);
        if (controller.isRegistered())
            show(controller.getValue());
    }

    /** The user's pick, from the drop-down or the dialog. */
    @SuppressWarnings("unchecked")
    @Override
    public void setSelection(int position) {
        super.setSelection(position);
        SpinnerAdapter adapter = getAdapter();
        if (controller == null || !controller.isRegistered() || adapter == null || position < 0 || position >= adapter.getCount())
            return;
        T item = (T) adapter.getItem(position);
        // A selection made by show lands on an item equal to the value and stops here, so showing
        // never writes back.
        if (Objects.equals(item, controller.getValue()))
            return;
        ValidationResult rejected = controller.setValue(item);
        if (rejected != null) {
            // A refused pick moves the selection back to the stored value's item; a reason with no
            // text shows no message.
            show(controller.getValue());
            if (rejected.getReason() != null && !rejected.getReason().isEmpty())
                Toast.makeText(getContext(), rejected.getReason(), Toast.LENGTH_SHORT).show();
        }
    }

    private void show(T value) {
        SpinnerAdapter adapter = getAdapter();
        if (adapter == null)
            return;
        // A value with no equal item leaves the selection where it is.
        for (int position = 0; position < adapter.getCount(); position++) {
            if (Objects.equals(adapter.getItem(position), value)) {
                // setSelection(position, false) is ignored while this is the laid-out position (after a refused pick)
                if (position != getSelectedItemPosition())
                    setSelection(position);
                return;
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (controller.isRegistered()) {
            // Changes made while detached were not heard, so the value is shown again on attach.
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
