/*
 * Data access for customer orders, relying wholly on DocumentDao; the two constructors pass the
 * model class, and optionally a connection source, straight to DocumentDao.
 */
package com.elderen.android.natiwator.sdk.core.database.dao.documents;

import com.elderen.android.natiwator.sdk.core.models.documents.OrmCustomerOrder;
import com.elderen.android.sdk.core.database.dao.core.DocumentDao;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

/**
 * DAO of OrmCustomerOrder.
 */
public class CustomerOrderDao extends DocumentDao<OrmCustomerOrder> {
    public CustomerOrderDao(Class<OrmCustomerOrder> dataClass) throws SQLException {
        super(dataClass);
    }

    public CustomerOrderDao(ConnectionSource connectionSource, Class<OrmCustomerOrder> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }
}
