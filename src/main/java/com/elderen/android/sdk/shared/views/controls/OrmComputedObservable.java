/*
 * Keeps the observers of one value and starts or stops following its source as the first observer
 * arrives and the last one leaves. Subclasses supply get(), may override set(), and call
 * notifyChange when the source changes, which reaches every registered observer in registration
 * order.
 */
package com.elderen.android.sdk.shared.views.controls;

import com.elderen.android.sdk.core.types.Observable;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A value that a control shows, read through get(). This base computes it and takes no input
 * (set does nothing; the control shows it again on refresh); the subclasses read and write a
 * model's field or a data holder's entry and tell their observers of its changes. A subclass
 * follows its source only while an observer is registered (onActive/onInactive).
 */
public abstract class OrmComputedObservable<T> implements Observable<OrmValueObserver<T>> {
    /**
     * A copy-on-write list, so notifyChange walks a snapshot and an observer may unregister itself
     * from inside onChange.
     */
    private final List<OrmValueObserver<T>> observers = new CopyOnWriteArrayList<>();

    public abstract T get();

    /** Stores the value the user entered. */
    public void set(T value) {
    }

    @Override
    public void registerObserver(OrmValueObserver<T> observer) {
        // Null and repeated observers are ignored, so the size reaches one only for the first real
        // registration.
        if (observer == null || observers.contains(observer))
            return;
        observers.add(observer);
        if (observers.size() == 1)
            onActive();
    }

    @Override
    public void unregisterObserver(OrmValueObserver<T> observer) {
        // Removing an observer that was never registered changes nothing and never calls
        // onInactive.
        if (observers.remove(observer) && observers.isEmpty())
            onInactive();
    }

    /** The first observer came: start following the source. */
    protected void onActive() {
    }

    /** The last observer left: stop following the source. */
    protected void onInactive() {
    }

    protected void notifyChange(T oldValue, T newValue) {
        for (OrmValueObserver<T> observer : observers)
            observer.onChange(oldValue, newValue);
    }
}
