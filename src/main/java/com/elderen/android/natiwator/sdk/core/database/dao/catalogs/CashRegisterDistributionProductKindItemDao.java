/*
 * Stores the product kind lines nested in OrmCashRegisterDistribution, using the plainer ModelDao
 * rather than CatalogDao because the lines are not catalog entries themselves.
 */
package com.elderen.android.natiwator.sdk.core.database.dao.catalogs;

import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCashRegisterDistribution;
import com.elderen.android.sdk.core.database.dao.core.ModelDao;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

/**
 * Строки "Отделы по видам товаров" распределения по отделам ККМ
 */
public class CashRegisterDistributionProductKindItemDao extends ModelDao<OrmCashRegisterDistribution.OrmProductKindItem> {
    /**
     * Leaves the choice of connection to ModelDao.
     */
    public CashRegisterDistributionProductKindItemDao(Class<OrmCashRegisterDistribution.OrmProductKindItem> dataClass) throws SQLException {
        super(dataClass);
    }

    /**
     * Binds the DAO to the given ConnectionSource, as for the distribution DAO.
     */
    public CashRegisterDistributionProductKindItemDao(ConnectionSource connectionSource, Class<OrmCashRegisterDistribution.OrmProductKindItem> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }
}
