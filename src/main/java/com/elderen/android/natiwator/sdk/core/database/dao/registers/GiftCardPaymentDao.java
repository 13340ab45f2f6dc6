/*
 * Gives gift card payment register rows their own ModelDao. Both constructors only forward the
 * entity class, and optionally a connection source, to ModelDao.
 */
package com.elderen.android.natiwator.sdk.core.database.dao.registers;

import com.elderen.android.natiwator.sdk.core.models.registers.OrmGiftCardPayment;
import com.elderen.android.sdk.core.database.dao.core.ModelDao;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

/**
 * DAO of OrmGiftCardPayment.
 */
public class GiftCardPaymentDao extends ModelDao<OrmGiftCardPayment> {
    public GiftCardPaymentDao(Class<OrmGiftCardPayment> dataClass) throws SQLException {
        super(dataClass);
    }

    public GiftCardPaymentDao(ConnectionSource connectionSource, Class<OrmGiftCardPayment> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }
}
