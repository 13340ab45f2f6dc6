/*
 * Base for totals rows: the adapter calls result after every completed reload or loadMore and
 * calls release when the adapter is released. getResultCount and getResult are left to subclasses.
 */
package com.elderen.android.sdk.shared.adapters.result;

/**
 * The totals row under a table: result() gets the adapter's final source after each load, and
 * getResult() gives the text of each of the getResultCount() cells.
 *
 * @param <T> source type
 */
public abstract class OrmResultStatement<T> {

    public abstract int getResultCount();

    public abstract String getResult(int index) throws Exception;

    /**
     * Called with the source of the rows just loaded.
     */
    public void result(T source) throws Exception {
    }

    /**
     * Frees what result() holds (cursors); called when the adapter is released.
     */
    public void release() {
    }
}
