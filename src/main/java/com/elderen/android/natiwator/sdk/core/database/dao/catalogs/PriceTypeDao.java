/*
 * Gives the price type catalog a CatalogDao typed to OrmPriceType, with no queries of its own.
 */
package com.elderen.android.natiwator.sdk.core.database.dao.catalogs;

import com.elderen.android.sdk.core.database.dao.core.CatalogDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPriceType;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

/**
 * Справочник "Виды цен"
 */
public class PriceTypeDao extends CatalogDao<OrmPriceType> {
    /**
     * Leaves the choice of connection to CatalogDao.
     */
    public PriceTypeDao(Class<OrmPriceType> dataClass) throws SQLException {
        super(dataClass);
    }

    /**
     * Binds the DAO to the given ConnectionSource.
     */
    public PriceTypeDao(ConnectionSource connectionSource, Class<OrmPriceType> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }
}
