/*
 * Contract of a Map that reports puts and removals to MapObservers, each of which follows one key
 * or all keys.
 */
package com.elderen.android.sdk.core.types;

import java.util.Map;

/**
 * A map that tells its observers of changed values.
 */
public interface ObservableMap<K, V> extends Map<K, V>, Observable<ObservableMap.MapObserver<K, V>> {

    interface MapObserver<K, V> {
        /** The key this observer follows; null follows every key. */
        K getKey();

        void onChange(K key, V oldValue, V newValue);

        /** A value was put under the key (by default: onChange). */
        default void onPut(K key, V oldValue, V newValue) {
            onChange(key, oldValue, newValue);
        }

        /** The key was removed (by default: onChange to null). */
        default void onRemove(K key, V oldValue) {
            // An observer that overrides only onChange gets a removal as a change to null, so it
            // can't tell it from a put of null.
            onChange(key, oldValue, null);
        }
    }
}
