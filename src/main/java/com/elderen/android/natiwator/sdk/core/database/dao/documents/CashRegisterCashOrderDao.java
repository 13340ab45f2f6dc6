package com.elderen.android.natiwator.sdk.core.database.dao.documents;

import com.elderen.android.natiwator.sdk.core.models.documents.OrmCashRegisterCashOrder;
import com.elderen.android.sdk.core.database.dao.core.DocumentDao;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

/**
 * DAO of OrmCashRegisterCashOrder.
 */
public class CashRegisterCashOrderDao extends DocumentDao<OrmCashRegisterCashOrder> {
    public CashRegisterCashOrderDao(Class<OrmCashRegisterCashOrder> dataClass) throws SQLException {
        super(dataClass);
    }

    public CashRegisterCashOrderDao(ConnectionSource connectionSource, Class<OrmCashRegisterCashOrder> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }
}
