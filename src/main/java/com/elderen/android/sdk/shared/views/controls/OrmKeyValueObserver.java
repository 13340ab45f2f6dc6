/*
 * Turns the model's untyped field callback into a typed one that runs on the main thread.
 * onFieldChanged drops other fields when getKey names one, then casts the model and the values to
 * T and V.
 */
package com.elderen.android.sdk.shared.views.controls;

import android.os.Handler;
import android.os.Looper;

import com.elderen.android.sdk.core.models.core.OrmModel;

/**
 * Told of the changed fields of a model: of every field, or of the one that getKey() names.
 *
 * @param <T> the model type
 * @param <V> the type of the field values
 */
public interface OrmKeyValueObserver<T, V> extends OrmModel.FieldObserver {

    /** The column this observer follows; null follows every field. */
    default String getKey() {
        return null;
    }

    void onChange(T object, String key, V oldValue, V newValue);

    /** Screens hear a change on the main thread, also one made by work in the background (a loyalty calculation). */
    @SuppressWarnings("unchecked")
    @Override
    default void onFieldChanged(OrmModel model, String field, Object oldValue, Object newValue) {
        String key = getKey();
        if (key != null && !key.equals(field))
            return;
        // Off the main thread the call is posted. It then runs later, with the values captured
        // now, even if the field has changed again meanwhile.
        if (Looper.myLooper() == Looper.getMainLooper())
            onChange((T) model, field, (V) oldValue, (V) newValue);
        else
            new Handler(Looper.getMainLooper()).post(() -> onChange((T) model, field, (V) oldValue, (V) newValue));
    }
}
