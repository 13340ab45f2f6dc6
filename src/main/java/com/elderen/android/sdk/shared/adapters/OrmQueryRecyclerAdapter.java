/*
 * Loads a model's rows through OrmLite. Each load gets a new QueryBuilder from the model's DAO,
 * the base class runs it through the statements, and fetchObjects runs the query on the IO
 * scheduler, then replaces or extends the items on the main thread. Group scope, when enabled,
 * adds a parent-id condition and an ordering between the select and search steps. It is dropped
 * while the search text is non-blank, so a search spans every group.
 */
package com.elderen.android.sdk.shared.adapters;

import android.content.Context;

import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * Recycler adapter over the rows of a model's table: the statements shape an OrmLite
 * QueryBuilder of the model's DAO, which runs off the main thread. A grid that shows groups keeps
 * it to the rows of the current group while nothing is searched.
 *
 * @param <T> model type
 */
public class OrmQueryRecyclerAdapter<T> extends OrmRecyclerAdapter<T, QueryBuilder<T, UUID>> {

    /**
     * Written only in doOnSuccess after observeOn(mainThread), so the recycler reads it on the
     * same thread that writes it.
     */
    private List<T> items = new ArrayList<>();

    private boolean groupScope = false;
    private OrmCatalog groupParent;

    public OrmQueryRecyclerAdapter(Context context, Class<T> modelClass) {
        super(context, modelClass);
    }

    /**
     * The DAO of the model in the open project.
     */
    public Dao<T, UUID> getDao() throws java.sql.SQLException {
        // Looks up the open project's connection source on every call, so each load uses the
        // current project's database.
        return DaoManager.createDao(ProjectHelper.instance().getDatabaseHelper().getConnectionSource(), getModelClass());
    }

    /**
     * Keeps the rows to the children of the parent (the top level for null), groups first, while
     * nothing is searched.
     */
    public void setGroupScope(boolean enabled, OrmCatalog parent) {
        // Only stored; the new scope applies from the next reload.
        this.groupScope = enabled;
        this.groupParent = parent;
    }

    @Override
    protected QueryBuilder<T, UUID> createFilter() throws Exception {
        return getDao().queryBuilder();
    }

    @Override
    protected QueryBuilder<T, UUID> applyScope(QueryBuilder<T, UUID> builder) throws Exception {
        if (!groupScope || builder == null || isSearching())
            return builder;
        Where<T, UUID> where = builder.where(false);
        // narrowed tells whether the select statement already left a clause on the Where's stack.
        boolean narrowed = where.getClauseStackLevel() > 0;
        if (groupParent == null)
            where.isNull(OrmCatalog.FIELD_PARENT_ID);
        else
            where.eq(OrmCatalog.FIELD_PARENT_ID, groupParent.getId());
        // and(2) joins the parent condition with that earlier clause, so a select clause X becomes
        // X AND the parent condition.
        if (narrowed)
            where.and(2);
        // Rows sort by element type descending, then by search name ascending.
        builder.orderBy(OrmCatalog.FIELD_ELEMENT_TYPE, false);
        builder.orderBy(OrmCatalog.FIELD_SEARCH_NAME, true);
        return builder;
    }

    private boolean isSearching() {
        // Blank or whitespace-only text counts as not searching, the same test the catalogue
        // search makes before adding its clauses.
        return getSearchingStatement() != null && getSearchingStatement().getConditions() != null
                && getSearchingStatement().getConditions().text() != null
                && !getSearchingStatement().getConditions().text().trim().isEmpty();
    }

    @Override
    protected Completable fetchObjects(QueryBuilder<T, UUID> builder, boolean clear) {
        return Single.fromCallable(() -> {
            // A Where left with no clauses is removed, so the query runs unfiltered rather than
            // with an empty WHERE.
            if (builder.where(false).getClauseStackLevel() == 0)
                builder.setWhere(null);
            return builder.query();
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSuccess(list -> {
                    if (clear)
                        items = list;
                    else
                        items.addAll(list);
                })
                .ignoreElement();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemPosition(T value) {
        return items.indexOf(value);
    }

    @Override
    public List<T> getItemList() {
        return items;
    }
}
