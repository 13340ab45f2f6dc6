/*
 * Gives OrmSale its ORMLite data access by passing the model class, and optionally a connection
 * source, straight to ModelDao. It adds no queries of its own.
 */
package com.elderen.android.natiwator.sdk.core.database.dao.registers;

import com.elderen.android.natiwator.sdk.core.models.registers.OrmSale;
import com.elderen.android.sdk.core.database.dao.core.ModelDao;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

/**
 * DAO of OrmSale.
 */
public class SaleDao extends ModelDao<OrmSale> {
    public SaleDao(Class<OrmSale> dataClass) throws SQLException {
        super(dataClass);
    }

    public SaleDao(ConnectionSource connectionSource, Class<OrmSale> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }
}
