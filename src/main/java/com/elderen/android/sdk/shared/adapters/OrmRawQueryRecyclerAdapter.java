/*
 * Runs a select statement's QueryBuilder as raw SQL on the project's readable database instead of
 * through a DAO's row mapping. query turns the prepared statement and its arguments into a
 * rawQuery call and copies each cursor row into an OrmRawResult. The query runs on the IO
 * scheduler, and the items are replaced or extended on the main thread, as in the other recycler
 * adapters.
 */
package com.elderen.android.sdk.shared.adapters;

import android.content.Context;
import android.database.Cursor;

import com.elderen.android.sdk.core.models.core.OrmRawResult;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.j256.ormlite.stmt.ArgumentHolder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.StatementBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * Recycler adapter over the rows of a raw query: the select statement builds the QueryBuilder
 * (its own selected columns and joins), and each row comes back as an OrmRawResult of column
 * alias to value (Long, Double, String, byte[] or null).
 */
public class OrmRawQueryRecyclerAdapter extends OrmRecyclerAdapter<OrmRawResult, QueryBuilder<?, UUID>> {

    private List<OrmRawResult> items = new ArrayList<>();

    public OrmRawQueryRecyclerAdapter(Context context) {
        super(context, OrmRawResult.class);
    }

    /**
     * None: the select statement makes the builder.
     */
    @Override
    protected QueryBuilder<?, UUID> createFilter() {
        // The select statement therefore receives null and must return the builder; a null builder
        // makes query return an empty list.
        return null;
    }

    @Override
    protected Completable fetchObjects(QueryBuilder<?, UUID> builder, boolean clear) {
        return Single.fromCallable(() -> query(builder))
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

    private static List<OrmRawResult> query(QueryBuilder<?, UUID> builder) throws Exception {
        List<OrmRawResult> list = new ArrayList<>();
        if (builder == null)
            return list;
        // prepareStatementInfo gives the SQL with ? placeholders and the argument holders in
        // placeholder order.
        StatementBuilder.StatementInfo info = builder.prepareStatementInfo();
        String[] args = new String[info.getArgList().size()];
        // rawQuery takes its arguments as strings, so each value is passed as its toString text;
        // for example, a Long 5 is bound as "5".
        for (int i = 0; i < args.length; i++) {
            ArgumentHolder arg = info.getArgList().get(i);
            Object value = arg.getSqlArgValue();
            args[i] = value == null ? null : value.toString();
        }
        // try-with-resources closes the cursor even when reading a row throws.
        try (Cursor cursor = ProjectHelper.instance().getDatabaseHelper().getReadableDatabase().rawQuery(info.getStatement(), args)) {
            while (cursor.moveToNext()) {
                OrmRawResult row = new OrmRawResult();
                for (int column = 0; column < cursor.getColumnCount(); column++) {
                    Object value;
                    // The type is read per cell, not per column, so under SQLite's dynamic typing
                    // one column can yield a Long in one row and a String in another; NULL cells
                    // take the default branch.
                    switch (cursor.getType(column)) {
                        case Cursor.FIELD_TYPE_INTEGER:
                            value = cursor.getLong(column);
                            break;
                        case Cursor.FIELD_TYPE_FLOAT:
                            value = cursor.getDouble(column);
                            break;
                        case Cursor.FIELD_TYPE_STRING:
                            value = cursor.getString(column);
                            break;
                        case Cursor.FIELD_TYPE_BLOB:
                            value = cursor.getBlob(column);
                            break;
                        default:
                            value = null;
                    }
                    // The key is the name the cursor reports, which is the alias when the select
                    // gives one.
                    row.put(cursor.getColumnName(column), value);
                }
                list.add(row);
            }
        }
        return list;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public OrmRawResult getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemPosition(OrmRawResult value) {
        return items.indexOf(value);
    }

    @Override
    public List<OrmRawResult> getItemList() {
        return items;
    }
}
