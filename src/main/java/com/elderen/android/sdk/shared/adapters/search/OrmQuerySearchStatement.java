package com.elderen.android.sdk.shared.adapters.search;

import com.j256.ormlite.stmt.QueryBuilder;

import java.util.UUID;

/**
 * Search statement of a query adapter.
 *
 * @param <T> model type
 */
public abstract class OrmQuerySearchStatement<T> extends OrmSearchStatement<QueryBuilder<T, UUID>> {
}
