package com.elderen.android.sdk.shared.adapters.select;

/**
 * Shapes what an adapter loads: it gets the adapter's source (a QueryBuilder, a list or a filter
 * object) and returns the one to load from.
 *
 * @param <T> source type
 */
public interface OrmSelectStatement<T> {
    T select(T source) throws Exception;
}
