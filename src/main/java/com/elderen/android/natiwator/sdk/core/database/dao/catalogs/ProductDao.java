package com.elderen.android.natiwator.sdk.core.database.dao.catalogs;

import com.elderen.android.sdk.core.database.dao.core.CatalogDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

/**
 * Справочник "Товары"
 */
public class ProductDao extends CatalogDao<OrmProduct> {
    public ProductDao(Class<OrmProduct> dataClass) throws SQLException {
        super(dataClass);
    }

    public ProductDao(ConnectionSource connectionSource, Class<OrmProduct> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }
}
