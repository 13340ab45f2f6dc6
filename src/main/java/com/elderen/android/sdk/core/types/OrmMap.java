/*
 * A LinkedHashMap that reports puts and removals to MapObservers. Each change goes through the
 * parent's put or remove and then through notifyChange, which picks the observers that follow that
 * key, or all keys, and calls onPut or onRemove. putAll and clear are built on the same path, so
 * every entry is reported on its own.
 */
package com.elderen.android.sdk.core.types;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Observable map of named values (a screen's data holder, query arguments and results).
 */
public class OrmMap<K, V> extends LinkedHashMap<K, V> implements ObservableMap<K, V> {
    /**
     * Copy-on-write, so observers can unregister while being notified; transient, so they are not
     * serialized with the entries.
     */
    private final transient List<MapObserver<K, V>> observers = new CopyOnWriteArrayList<>();

    public OrmMap() {
    }

    public OrmMap(Map<? extends K, ? extends V> map) {
        super(map);
    }

    /** The value under the key, cast to what the caller expects. */
    @SuppressWarnings("unchecked")
    public <T> T unsafeGet(K key) {
        // The cast is unchecked, so a wrong expected type fails with ClassCastException only where
        // the caller uses the value.
        return (T) get(key);
    }

    /** The value under the key, or the default when the key holds none. */
    @SuppressWarnings("unchecked")
    public <T> T unsafeGet(K key, T defaultValue) {
        V value = get(key);
        // A key holding null and a missing key both give the default.
        return value != null ? (T) value : defaultValue;
    }

    @Override
    public void registerObserver(MapObserver<K, V> observer) {
        if (observer != null && !observers.contains(observer))
            observers.add(observer);
    }

    @Override
    public void unregisterObserver(MapObserver<K, V> observer) {
        observers.remove(observer);
    }

    private void notifyChange(K key, V oldValue, V newValue, boolean removed) {
        // Putting the same object again, by reference, is not reported, but an equal yet distinct
        // object is. Removals are always reported.
        if (oldValue == newValue && !removed)
            return;
        for (MapObserver<K, V> observer : observers) {
            K observed = observer.getKey();
            // An observer whose key is null gets every key; otherwise equals on its key decides.
            if (observed == null || observed.equals(key)) {
                if (removed)
                    observer.onRemove(key, oldValue);
                else
                    observer.onPut(key, oldValue, newValue);
            }
        }
    }

    @Override
    public V put(K key, V value) {
        V old = super.put(key, value);
        notifyChange(key, old, value, false);
        return old;
    }

    @Override
    public void putAll(Map<? extends K, ? extends V> m) {
        // Goes through put, so each entry is reported on its own.
        for (Map.Entry<? extends K, ? extends V> entry : m.entrySet())
            put(entry.getKey(), entry.getValue());
    }

    @SuppressWarnings("unchecked")
    @Override
    public V remove(Object key) {
        // Checked before removal, so a key mapped to null still reports its removal, while an
        // absent key reports nothing.
        boolean had = containsKey(key);
        V old = super.remove(key);
        if (had)
            notifyChange((K) key, old, null, true);
        return old;
    }

    @Override
    public void clear() {
        // Copied first, so observers are told only once the map is already empty, and each gets
        // its key and old value in insertion order.
        Map<K, V> removed = new LinkedHashMap<>(this);
        super.clear();
        for (Map.Entry<K, V> entry : removed.entrySet())
            notifyChange(entry.getKey(), entry.getValue(), null, true);
    }
}
