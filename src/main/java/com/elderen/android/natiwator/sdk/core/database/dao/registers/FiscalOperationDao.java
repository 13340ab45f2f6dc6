package com.elderen.android.natiwator.sdk.core.database.dao.registers;

import com.elderen.android.natiwator.sdk.core.models.registers.OrmFiscalOperation;
import com.elderen.android.sdk.core.database.dao.core.ModelDao;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

/**
 * DAO of OrmFiscalOperation.
 */
public class FiscalOperationDao extends ModelDao<OrmFiscalOperation> {
    public FiscalOperationDao(Class<OrmFiscalOperation> dataClass) throws SQLException {
        super(dataClass);
    }

    public FiscalOperationDao(ConnectionSource connectionSource, Class<OrmFiscalOperation> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }
}
