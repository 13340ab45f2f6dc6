/*
 * Data access for a customer order's prepayment rows, built on ModelDao with no members of its
 * own; both constructors forward the model class, and optionally a connection source, to ModelDao.
 */
package com.elderen.android.natiwator.sdk.core.database.dao.documents;

import com.elderen.android.natiwator.sdk.core.models.documents.OrmCustomerOrder;
import com.elderen.android.sdk.core.database.dao.core.ModelDao;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

/**
 * DAO of OrmCustomerOrder.OrmPrepayItem.
 */
public class CustomerOrderPrepayItemDao extends ModelDao<OrmCustomerOrder.OrmPrepayItem> {
    public CustomerOrderPrepayItemDao(Class<OrmCustomerOrder.OrmPrepayItem> dataClass) throws SQLException {
        super(dataClass);
    }

    public CustomerOrderPrepayItemDao(ConnectionSource connectionSource, Class<OrmCustomerOrder.OrmPrepayItem> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }
}
