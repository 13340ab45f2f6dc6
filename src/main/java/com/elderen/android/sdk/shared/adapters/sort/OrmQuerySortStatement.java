package com.elderen.android.sdk.shared.adapters.sort;

import com.j256.ormlite.stmt.QueryBuilder;

import java.util.UUID;

/**
 * Sort statement of a query adapter.
 *
 * @param <T> model type
 */
public abstract class OrmQuerySortStatement<T> extends OrmSortStatement<QueryBuilder<T, UUID>> {
}
