package com.elderen.android.natiwator.sdk.core.database.dao.documents;

import com.elderen.android.natiwator.sdk.core.models.documents.OrmCashRegisterShift;
import com.elderen.android.sdk.core.database.dao.core.DocumentDao;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

/**
 * DAO of OrmCashRegisterShift.
 */
public class CashRegisterShiftDao extends DocumentDao<OrmCashRegisterShift> {
    public CashRegisterShiftDao(Class<OrmCashRegisterShift> dataClass) throws SQLException {
        super(dataClass);
    }

    public CashRegisterShiftDao(ConnectionSource connectionSource, Class<OrmCashRegisterShift> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }
}
