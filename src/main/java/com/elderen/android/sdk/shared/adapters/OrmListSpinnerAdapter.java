/*
 * Fills the spinner from its select statement: reload passes it an empty list, keeps what comes
 * back as the items and notifies the spinner, and release empties the items.
 */
package com.elderen.android.sdk.shared.adapters;

import android.content.Context;

import com.elderen.android.sdk.shared.adapters.select.OrmSelectStatement;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Completable;

/**
 * Spinner adapter whose items are the list that its select statement returns.
 *
 * @param <T> item type
 */
public class OrmListSpinnerAdapter<T> extends OrmSpinnerAdapter<T> {

    private OrmSelectStatement<List<T>> selectStatement;

    public OrmListSpinnerAdapter(Context context, Class<T> modelClass) {
        super(context, modelClass);
    }

    public OrmSelectStatement<List<T>> getSelectStatement() {
        return selectStatement;
    }

    public void setSelectStatement(OrmSelectStatement<List<T>> selectStatement) {
        this.selectStatement = selectStatement;
    }

    @Override
    public Completable reload() {
        return Completable.fromAction(() -> {
            List<T> list = new ArrayList<>();
            // Without a select statement the spinner simply ends up empty; a null result is
            // treated the same way.
            if (selectStatement != null)
                list = selectStatement.select(list);
            items = list != null ? list : new ArrayList<>();
            notifyDataSetChanged();
        });
    }

    @Override
    public void release() {
        // Replacing the list rather than clearing it leaves any list the select statement returned
        // untouched.
        items = new ArrayList<>();
        notifyDataSetChanged();
    }
}
