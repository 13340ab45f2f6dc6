/*
 * Gives OrmSerialNumberInStock its data access by handing the model class, and optionally a
 * connection source, straight to ModelDao. It adds no queries, and any SQLException from the base
 * constructor passes to the caller.
 */
package com.elderen.android.natiwator.sdk.core.database.dao.registers;

import com.elderen.android.natiwator.sdk.core.models.registers.OrmSerialNumberInStock;
import com.elderen.android.sdk.core.database.dao.core.ModelDao;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

/**
 * DAO of OrmSerialNumberInStock.
 */
public class SerialNumberInStockDao extends ModelDao<OrmSerialNumberInStock> {
    public SerialNumberInStockDao(Class<OrmSerialNumberInStock> dataClass) throws SQLException {
        super(dataClass);
    }

    public SerialNumberInStockDao(ConnectionSource connectionSource, Class<OrmSerialNumberInStock> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }
}
