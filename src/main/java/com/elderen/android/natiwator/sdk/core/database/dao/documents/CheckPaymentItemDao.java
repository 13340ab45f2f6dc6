/*
 * Data access for a check's payment rows, all behaviour coming from ModelDao; the constructors
 * pass the model class, and optionally a connection source, to ModelDao.
 */
package com.elderen.android.natiwator.sdk.core.database.dao.documents;

import com.elderen.android.natiwator.sdk.core.models.documents.OrmCheck;
import com.elderen.android.sdk.core.database.dao.core.ModelDao;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

/**
 * DAO of OrmCheck.OrmPaymentItem.
 */
public class CheckPaymentItemDao extends ModelDao<OrmCheck.OrmPaymentItem> {
    public CheckPaymentItemDao(Class<OrmCheck.OrmPaymentItem> dataClass) throws SQLException {
        super(dataClass);
    }

    public CheckPaymentItemDao(ConnectionSource connectionSource, Class<OrmCheck.OrmPaymentItem> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }
}
