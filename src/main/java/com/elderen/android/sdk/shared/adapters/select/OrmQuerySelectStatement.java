package com.elderen.android.sdk.shared.adapters.select;

import com.j256.ormlite.stmt.QueryBuilder;

import java.util.UUID;

/**
 * Select statement of a query adapter.
 *
 * @param <T> model type
 */
public interface OrmQuerySelectStatement<T> extends OrmSelectStatement<QueryBuilder<T, UUID>> {
}
