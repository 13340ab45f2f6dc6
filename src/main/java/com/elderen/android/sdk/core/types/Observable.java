/*
 * Generic contract for registering and unregistering observers; the list and map interfaces here
 * fix the observer type.
 */
package com.elderen.android.sdk.core.types;

/**
 * An object that tells registered observers of its changes.
 *
 * @param <O> the observer type
 */
public interface Observable<O> {
    void registerObserver(O observer);

    void unregisterObserver(O observer);
}
