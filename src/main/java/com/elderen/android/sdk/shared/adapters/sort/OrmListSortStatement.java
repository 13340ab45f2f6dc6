package com.elderen.android.sdk.shared.adapters.sort;

import java.util.List;

/**
 * Sort statement of a list adapter.
 *
 * @param <T> item type
 */
public abstract class OrmListSortStatement<T> extends OrmSortStatement<List<T>> {
}
