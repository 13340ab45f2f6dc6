/*
 * Catalog DAO on top of ModelDao: groups are new elements typed GROUP, and predefined elements are
 * found, created once and listed through the predefined-name column. predefine looks the name up
 * first, so calling it on every database open, as FileDao's setup does, stores the row only once.
 * Its name-based id keeps that row identical across devices. Lists leave out rows marked deleted
 * and sort by the search name column.
 */
package com.elderen.android.sdk.core.database.dao.core;

import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.nio.charset.Charset;
import java.sql.SQLException;
import java.util.UUID;

/**
 * DAO of a catalog: elements and groups, predefined elements.
 */
public class CatalogDao<T extends OrmCatalog> extends ModelDao<T> {

    public CatalogDao(Class<T> dataClass) throws SQLException {
        super(dataClass);
    }

    public CatalogDao(ConnectionSource connectionSource, Class<T> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /** A new, unsaved group of the catalog. */
    public T newGroup() throws SQLException {
        // newElement already gives the fresh id, LOCAL state and creation time; only the element
        // type differs.
        T group = newElement();
        group.setElementType(OrmCatalog.ElementType.GROUP);
        return group;
    }

    /** The predefined element of that name, or null when there is none. */
    public T getPredefined(String predefinedName) throws SQLException {
        // queryForFirst goes through ModelDao, so a found element arrives with its relation
        // collections loaded.
        return queryForFirst(queryBuilder().where().eq(OrmCatalog.FIELD_PREDEFINED_NAME, predefinedName).prepare());
    }

    /**
     * Stores the element as the predefined one of that name unless the catalog has it already.
     * Its id follows from the table and the name, the same on every device.
     */
    public T predefine(String predefinedName, T element) throws SQLException {
        T existing = getPredefined(predefinedName);
        if (existing != null)
            return existing;
        // For a table named files and the name ProductImages, the bytes hashed are those of
        // files:ProductImages; any id the element had is replaced.
        element.setId(UUID.nameUUIDFromBytes((getTableInfo().getTableName() + ":" + predefinedName).getBytes(Charset.forName("UTF-8"))));
        element.setPredefinedName(predefinedName);
        createOrUpdate(element);
        return element;
    }

    /** The query of the predefined elements. */
    public QueryBuilder<T, UUID> builderPredefined() throws SQLException {
        QueryBuilder<T, UUID> builder = queryBuilder();
        builder.where().isNotNull(OrmCatalog.FIELD_PREDEFINED_NAME).and().eq(OrmCatalog.FIELD_DELETED, false);
        builder.orderBy(OrmCatalog.FIELD_SEARCH_NAME, true);
        return builder;
    }

    /** Elements and groups not marked deleted, by name. */
    @Override
    public QueryBuilder<T, UUID> defaultBuilder() throws SQLException {
        QueryBuilder<T, UUID> builder = super.defaultBuilder();
        builder.orderBy(OrmCatalog.FIELD_SEARCH_NAME, true);
        return builder;
    }
}
