package com.elderen.android.sdk.shared.adapters.select;

import java.util.List;

/**
 * Select statement of a list adapter.
 *
 * @param <T> item type
 */
public interface OrmListSelectStatement<T> extends OrmSelectStatement<List<T>> {
}
