/*
 * Exposes one key of an ObservableMap as a value. get and set go straight to the map. The map
 * observer is registered only while this value has observers, and it turns each change it hears
 * into notifyChange.
 */
package com.elderen.android.sdk.shared.views.controls;

import com.elderen.android.sdk.core.types.ObservableMap;

/**
 * An entry of an observable map (a screen's data holder) under a key: set() puts the value,
 * the observers hear each new value put under the key.
 *
 * @param <T> the type of the entry
 */
public class OrmMapObservable<T> extends OrmComputedObservable<T> {
    private final ObservableMap<String, Object> map;
    private final String key;

    private final ObservableMap.MapObserver<String, Object> mapObserver = new ObservableMap.MapObserver<String, Object>() {
        @Override
        public String getKey() {
            return key;
        }

        @SuppressWarnings("unchecked")
        @Override
        public void onChange(String key, Object oldValue, Object newValue) {
            notifyChange((T) oldValue, (T) newValue);
        }
    };

    @SuppressWarnings("unchecked")
    public OrmMapObservable(ObservableMap<String, ?> map, String key) {
        // The map is held with Object values so that set can put a T and get can cast back.
        // Because of erasure, a mismatched type fails only where a caller uses the value as T.
        this.map = (ObservableMap<String, Object>) map;
        this.key = key;
    }

    @SuppressWarnings("unchecked")
    @Override
    public T get() {
        return (T) map.get(key);
    }

    @Override
    public void set(T value) {
        map.put(key, value);
    }

    @Override
    protected void onActive() {
        map.registerObserver(mapObserver);
    }

    @Override
    protected void onInactive() {
        map.unregisterObserver(mapObserver);
    }
}
