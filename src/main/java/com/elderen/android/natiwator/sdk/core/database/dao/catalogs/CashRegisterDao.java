/*
 * Gives the cash register catalog a CatalogDao typed to OrmCashRegister, adding no queries to the
 * base class.
 */
package com.elderen.android.natiwator.sdk.core.database.dao.catalogs;

import com.elderen.android.sdk.core.database.dao.core.CatalogDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCashRegister;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

/**
 * Справочник "Кассы ККМ"
 */
public class CashRegisterDao extends CatalogDao<OrmCashRegister> {
    /**
     * Leaves the choice of connection to CatalogDao.
     */
    public CashRegisterDao(Class<OrmCashRegister> dataClass) throws SQLException {
        super(dataClass);
    }

    /**
     * Binds the DAO to the given ConnectionSource.
     */
    public CashRegisterDao(ConnectionSource connectionSource, Class<OrmCashRegister> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }
}
