/*
 * Gives gift card value register rows their own ModelDao. Both constructors only forward the
 * entity class, and optionally a connection source, to ModelDao.
 */
package com.elderen.android.natiwator.sdk.core.database.dao.registers;

import com.elderen.android.natiwator.sdk.core.models.registers.OrmGiftCardValue;
import com.elderen.android.sdk.core.database.dao.core.ModelDao;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

/**
 * DAO of OrmGiftCardValue.
 */
public class GiftCardValueDao extends ModelDao<OrmGiftCardValue> {
    public GiftCardValueDao(Class<OrmGiftCardValue> dataClass) throws SQLException {
        super(dataClass);
    }

    public GiftCardValueDao(ConnectionSource connectionSource, Class<OrmGiftCardValue> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }
}
