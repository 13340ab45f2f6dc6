/*
 * Adds text search to a catalogue query: non-blank text becomes a lowercase LIKE pattern on the
 * search name, limited to element rows and ANDed with any clause already on the Where.
 */
package com.elderen.android.sdk.shared.adapters.search;

import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;

import java.util.Locale;
import java.util.UUID;

/**
 * Catalogue search: the elements whose search name holds the typed text (a space matches anything
 * between words), within the conditions that the select statement has already set.
 *
 * @param <T> catalogue type
 */
public class OrmCatalogQuerySearchStatement<T extends OrmCatalog> extends OrmQuerySearchStatement<T> {

    @Override
    public QueryBuilder<T, UUID> search(QueryBuilder<T, UUID> builder) throws Exception {
        if (conditions == null || conditions.text() == null || conditions.text().trim().isEmpty())
            return builder;

        // Example: "  Red Apple " trims to "Red Apple", lowercases to "red apple" and becomes
        // "%red%apple%", so any text may sit between the words.
        String pattern = "%" + conditions.text().trim().toLowerCase(Locale.getDefault()).replace(" ", "%") + "%";

        Where<T, UUID> where = builder.where(false);
        boolean narrowed = where.getClauseStackLevel() > 0;
        where.eq(OrmCatalog.FIELD_ELEMENT_TYPE, OrmCatalog.ElementType.ELEMENT);
        where.like(OrmCatalog.FIELD_SEARCH_NAME, new SelectArg(pattern));
        where.and(narrowed ? 3 : 2);
        return builder;
    }
}
