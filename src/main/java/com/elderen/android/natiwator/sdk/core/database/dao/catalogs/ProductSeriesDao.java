/*
 * Data access for product series, with no members beyond CatalogDao's; the two constructors hand
 * the model class, and optionally a connection source, to CatalogDao.
 */
package com.elderen.android.natiwator.sdk.core.database.dao.catalogs;

import com.elderen.android.sdk.core.database.dao.core.CatalogDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductSeries;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

/**
 * Справочник "Серии товаров"
 */
public class ProductSeriesDao extends CatalogDao<OrmProductSeries> {
    public ProductSeriesDao(Class<OrmProductSeries> dataClass) throws SQLException {
        super(dataClass);
    }

    public ProductSeriesDao(ConnectionSource connectionSource, Class<OrmProductSeries> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }
}
