/*
 * Gives the cash box catalog a CatalogDao typed to OrmCashBox, with no queries beyond the base
 * class.
 */
package com.elderen.android.natiwator.sdk.core.database.dao.catalogs;

import com.elderen.android.sdk.core.database.dao.core.CatalogDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCashBox;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

/**
 * Справочник "Кассы (денежные ящики)"
 */
public class CashBoxDao extends CatalogDao<OrmCashBox> {
    /**
     * Leaves the choice of connection to CatalogDao.
     */
    public CashBoxDao(Class<OrmCashBox> dataClass) throws SQLException {
        super(dataClass);
    }

    /**
     * Binds the DAO to the given ConnectionSource.
     */
    public CashBoxDao(ConnectionSource connectionSource, Class<OrmCashBox> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }
}
