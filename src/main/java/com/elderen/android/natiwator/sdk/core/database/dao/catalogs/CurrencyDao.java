/*
 * Gives the currency catalog a CatalogDao typed to OrmCurrency, with no queries of its own.
 */
package com.elderen.android.natiwator.sdk.core.database.dao.catalogs;

import com.elderen.android.sdk.core.database.dao.core.CatalogDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCurrency;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

/**
 * Справочник "Валюты"
 */
public class CurrencyDao extends CatalogDao<OrmCurrency> {
    /**
     * Leaves the choice of connection to CatalogDao.
     */
    public CurrencyDao(Class<OrmCurrency> dataClass) throws SQLException {
        super(dataClass);
    }

    /**
     * Binds the DAO to the given ConnectionSource.
     */
    public CurrencyDao(ConnectionSource connectionSource, Class<OrmCurrency> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }
}
