/*
 * Data access for product kinds, with all its behaviour taken from CatalogDao; both constructors
 * pass the model class, and optionally a connection source, straight to it.
 */
package com.elderen.android.natiwator.sdk.core.database.dao.catalogs;

import com.elderen.android.sdk.core.database.dao.core.CatalogDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductKind;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

/**
 * Справочник "Виды товаров"
 */
public class ProductKindDao extends CatalogDao<OrmProductKind> {
    public ProductKindDao(Class<OrmProductKind> dataClass) throws SQLException {
        super(dataClass);
    }

    public ProductKindDao(ConnectionSource connectionSource, Class<OrmProductKind> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }
}
