/*
 * Base for every recycler adapter here. reload, loadMore and refresh return deferred Completables
 * that, on subscription, reset or advance the pagination state, build a filter through
 * prepareFilter and hand it to the subclass's fetchObjects. When a fetch completes, load derives
 * lastPage from how many rows came in, passes the filter to the result statement and notifies the
 * recycler. The statements are plain fields, and changing one takes effect only on the next load.
 * Row creation, binding and view types all go through the view factory, which must be set before
 * the recycler asks for rows.
 */
package com.elderen.android.sdk.shared.adapters;

import android.content.Context;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.elderen.android.sdk.shared.adapters.pagination.OrmPaginationStatement;
import com.elderen.android.sdk.shared.adapters.refresh.OrmRefreshStatement;
import com.elderen.android.sdk.shared.adapters.result.OrmResultStatement;
import com.elderen.android.sdk.shared.adapters.search.OrmSearchStatement;
import com.elderen.android.sdk.shared.adapters.select.OrmSelectStatement;
import com.elderen.android.sdk.shared.adapters.sort.OrmSortStatement;
import com.elderen.android.sdk.shared.factories.RecyclerViewFactory;

import java.util.List;

import io.reactivex.Completable;

/**
 * Adapter of a RecyclerView over loaded items. Each load starts from a fresh filter
 * (createFilter) that the statements shape in turn: select, search, sort, then the page of the
 * pagination statement; fetchObjects loads by it, and the result statement sees it last. The view
 * factory makes and binds the rows.
 *
 * @param <T> item type
 * @param <F> filter type (a QueryBuilder, a list, a request payload)
 */
public abstract class OrmRecyclerAdapter<T, F> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final Context context;
    private final Class<T> modelClass;

    private RecyclerViewFactory<T> viewFactory;

    private OrmSelectStatement<F> selectStatement;
    private OrmSearchStatement<F> searchingStatement;
    private OrmSortStatement<F> sortingStatement;
    private OrmResultStatement<F> resultStatement;
    private OrmRefreshStatement refreshStatement;
    private OrmPaginationStatement<F> paginationStatement;

    /**
     * Set when the last load brought fewer rows than the page limit; loadMore then does nothing
     * and hasMore is false until a reload clears it.
     */
    private boolean lastPage = false;

    protected OrmRecyclerAdapter(Context context, Class<T> modelClass) {
        this.context = context;
        this.modelClass = modelClass;
    }

    public Context getContext() {
        return context;
    }

    public Class<T> getModelClass() {
        return modelClass;
    }

    /**
     * A fresh filter for a load.
     */
    protected abstract F createFilter() throws Exception;

    /**
     * Loads the items that the filter gives: in place of the current ones (clear) or after them.
     */
    protected abstract Completable fetchObjects(F filter, boolean clear) throws Exception;

    public abstract T getItem(int position);

    /**
     * Position of the item, -1 when it isn't loaded.
     */
    public abstract long getItemPosition(T value);

    public abstract List<T> getItemList();

    //<editor-fold desc="Loading">

    /**
     * Loads the first page again.
     */
    public Completable reload() {
        // Deferred so the skip reset and the lastPage clear happen at subscription; a Completable
        // built earlier and subscribed later still starts from the first page.
        return Completable.defer(() -> {
            if (paginationStatement != null)
                paginationStatement.setSkip(0);
            lastPage = false;
            return load(true);
        });
    }

    /**
     * Loads the next page after the loaded ones; completes at once when there are no more.
     */
    public Completable loadMore() {
        return Completable.defer(() -> {
            if (paginationStatement == null || lastPage)
                return Completable.complete();
            // Advances one page before loading: with limit 20 and skip 0, the next load asks for
            // rows from offset 20.
            paginationStatement.setSkip(paginationStatement.getSkip() + paginationStatement.getLimit());
            // false keeps the loaded rows and appends the new page after them.
            return load(false);
        });
    }

    /**
     * A user's refresh: the refresh statement's work (a fetch from the server), then a reload.
     */
    public Completable refresh() {
        // reload() only builds a deferred Completable here; its reset and load run after the
        // refresh statement completes, and a failed refresh skips the reload.
        return (refreshStatement != null ? refreshStatement.refresh() : Completable.complete()).andThen(reload());
    }

    public boolean hasMore() {
        // Without a pagination statement the whole result comes in one load, so there is never
        // more.
        return paginationStatement != null && !lastPage;
    }

    private Completable load(boolean clear) throws Exception {
        F filter = prepareFilter();
        // Row count before the fetch, so the new rows are getItemCount() - before; a reload counts
        // from 0 because it replaces the items.
        final int before = clear ? 0 : getItemCount();
        final F loaded = filter;
        return fetchObjects(filter, clear).doOnComplete(() -> {
            if (paginationStatement != null)
                lastPage = getItemCount() - before < paginationStatement.getLimit();
            // The result statement sees the same filter the fetch used, page bounds included.
            if (resultStatement != null)
                resultStatement.result(loaded);
            // Notifies only after the items, lastPage and the result are in place, so the bound
            // rows and hasMore agree.
            notifyDataSetChanged();
        });
    }

    /**
     * The filter shaped by the statements.
     */
    protected F prepareFilter() throws Exception {
        // Order matters: the select picks the base rows, the scope narrows them, the search adds
        // its text conditions, sorting follows, and paging comes last so skip and limit apply to
        // the sorted, narrowed set.
        F filter = createFilter();
        if (selectStatement != null)
            filter = selectStatement.select(filter);
        filter = applyScope(filter);
        if (searchingStatement != null)
            filter = searchingStatement.search(filter);
        if (sortingStatement != null)
            filter = sortingStatement.sort(filter);
        if (paginationStatement != null)
            filter = paginationStatement.paginate(filter);
        return filter;
    }

    /**
     * Narrows the selected filter before the search (a query adapter keeps to the current group
     * here).
     */
    protected F applyScope(F filter) throws Exception {
        return filter;
    }

    /**
     * Frees what the result statement holds.
     */
    public void release() {
        if (resultStatement != null)
            resultStatement.release();
    }

    //</editor-fold>

    //<editor-fold desc="Rows">

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return viewFactory.createViewHolder(context, this, parent, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        viewFactory.bindViewHolder(context, this, getItem(position), holder, position);
    }

    @Override
    public int getItemViewType(int position) {
        // The view type is chosen from the item, so one list can mix row layouts that the factory
        // then tells apart in onCreateViewHolder.
        return viewFactory.getItemViewType(getItem(position));
    }

    //</editor-fold>

    //<editor-fold desc="Properties">

    public RecyclerViewFactory<T> getViewFactory() {
        return viewFactory;
    }

    public void setViewFactory(RecyclerViewFactory<T> viewFactory) {
        this.viewFactory = viewFactory;
        // Rebinds all rows so the new factory draws them.
        notifyDataSetChanged();
    }

    public OrmSelectStatement<F> getSelectStatement() {
        return selectStatement;
    }

    public void setSelectStatement(OrmSelectStatement<F> selectStatement) {
        // Like the other statement setters, this only stores the statement; call reload() to apply
        // it.
        this.selectStatement = selectStatement;
    }

    public OrmSearchStatement<F> getSearchingStatement() {
        return searchingStatement;
    }

    public void setSearchingStatement(OrmSearchStatement<F> searchingStatement) {
        this.searchingStatement = searchingStatement;
    }

    public OrmSortStatement<F> getSortingStatement() {
        return sortingStatement;
    }

    public void setSortingStatement(OrmSortStatement<F> sortingStatement) {
        this.sortingStatement = sortingStatement;
    }

    public OrmResultStatement<F> getResultStatement() {
        return resultStatement;
    }

    public void setResultStatement(OrmResultStatement<F> resultStatement) {
        this.resultStatement = resultStatement;
    }

    public OrmRefreshStatement getRefreshStatement() {
        return refreshStatement;
    }

    public void setRefreshStatement(OrmRefreshStatement refreshStatement) {
        this.refreshStatement = refreshStatement;
    }

    public OrmPaginationStatement<F> getPaginationStatement() {
        return paginationStatement;
    }

    public void setPaginationStatement(OrmPaginationStatement<F> paginationStatement) {
        this.paginationStatement = paginationStatement;
    }

    //</editor-fold>
}
