/*
 * Stores the list a load produced so that subclasses can compute getResult from it; release drops
 * the reference.
 */
package com.elderen.android.sdk.shared.adapters.result;

import java.util.List;

/**
 * Result statement of a list adapter: keeps the loaded list in toResult.
 *
 * @param <T> item type
 */
public abstract class OrmListResultStatement<T> extends OrmResultStatement<List<T>> {

    protected List<T> toResult;

    @Override
    public void result(List<T> source) throws Exception {
        toResult = source;
    }

    @Override
    public void release() {
        toResult = null;
    }
}
