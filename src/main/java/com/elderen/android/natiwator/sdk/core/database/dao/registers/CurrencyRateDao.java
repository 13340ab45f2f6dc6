/*
 * Gives currency rate register rows their own ModelDao. Both constructors only forward the entity
 * class, and optionally a connection source, to ModelDao.
 */
package com.elderen.android.natiwator.sdk.core.database.dao.registers;

import com.elderen.android.natiwator.sdk.core.models.registers.OrmCurrencyRate;
import com.elderen.android.sdk.core.database.dao.core.ModelDao;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

/**
 * DAO of OrmCurrencyRate.
 */
public class CurrencyRateDao extends ModelDao<OrmCurrencyRate> {
    public CurrencyRateDao(Class<OrmCurrencyRate> dataClass) throws SQLException {
        super(dataClass);
    }

    public CurrencyRateDao(ConnectionSource connectionSource, Class<OrmCurrencyRate> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }
}
