package com.elderen.android.sdk.shared.views.controls;

import com.elderen.android.sdk.core.models.OrmPreference;

/**
 * Told of each new value of an observed value: a field bound to a control, an entry of a
 * screen's data holder or a setting.
 */
@FunctionalInterface
public interface OrmValueObserver<T> extends OrmPreference.PreferenceObserver<T> {
}
