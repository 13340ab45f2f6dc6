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
    }
}
