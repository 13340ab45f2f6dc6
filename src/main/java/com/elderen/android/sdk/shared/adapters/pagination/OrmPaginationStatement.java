/*
 * Holds the page state that OrmRecyclerAdapter drives: the adapter sets skip to 0 on reload and
 * adds the limit on each loadMore, and a subclass's paginate applies the current values to the
 * filter.
 */
package com.elderen.android.sdk.shared.adapters.pagination;

/**
 * Loads an adapter's rows page by page: paginate() applies getSkip()/getLimit() to the source.
 * A reload starts at the first page; each further page is asked for when the list is scrolled to
 * its end, until a page comes back short.
 *
 * @param <T> source type
 */
public abstract class OrmPaginationStatement<T> {

    private final long limit;
    private long skip = 0;

    public OrmPaginationStatement(long limit) {
        this.limit = limit;
    }

    public long getLimit() {
        return limit;
    }

    public long getSkip() {
        return skip;
    }

    public void setSkip(long skip) {
        this.skip = skip;
    }

    public abstract T paginate(T source) throws Exception;
}
