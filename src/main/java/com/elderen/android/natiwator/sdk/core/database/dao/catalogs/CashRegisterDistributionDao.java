/*
 * Gives the catalog of cash register department distributions a CatalogDao typed to
 * OrmCashRegisterDistribution; its product kind lines have their own DAO.
 */
package com.elderen.android.natiwator.sdk.core.database.dao.catalogs;

import com.elderen.android.sdk.core.database.dao.core.CatalogDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCashRegisterDistribution;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

/**
 * Справочник "Распределение по отделам ККМ": номер отдела по умолчанию и номера отделов по видам товаров
 */
public class CashRegisterDistributionDao extends CatalogDao<OrmCashRegisterDistribution> {
    /**
     * Leaves the choice of connection to CatalogDao.
     */
    public CashRegisterDistributionDao(Class<OrmCashRegisterDistribution> dataClass) throws SQLException {
        super(dataClass);
    }

    /**
     * Binds the DAO to the given ConnectionSource.
     */
    public CashRegisterDistributionDao(ConnectionSource connectionSource, Class<OrmCashRegisterDistribution> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }
}
