package com.elderen.android.natiwator.sdk.core.database.dao.registers;

import com.elderen.android.natiwator.sdk.core.models.registers.OrmCashRegisterCash;
import com.elderen.android.sdk.core.database.dao.core.ModelDao;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

/**
 * DAO of OrmCashRegisterCash.
 */
public class CashRegisterCashDao extends ModelDao<OrmCashRegisterCash> {
    public CashRegisterCashDao(Class<OrmCashRegisterCash> dataClass) throws SQLException {
        super(dataClass);
    }

    public CashRegisterCashDao(ConnectionSource connectionSource, Class<OrmCashRegisterCash> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }
}
