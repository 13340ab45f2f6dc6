/*
 * Gives the line items of customer orders, OrmCustomerOrder.OrmProductItem, a DAO of their own on
 * the ModelDao base. Both constructors only pass the entity class, and optionally a connection
 * source, on to ModelDao, so every query and write comes from there.
 */
package com.elderen.android.natiwator.sdk.core.database.dao.documents;

import com.elderen.android.natiwator.sdk.core.models.documents.OrmCustomerOrder;
import com.elderen.android.sdk.core.database.dao.core.ModelDao;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

/**
 * DAO of OrmCustomerOrder.OrmProductItem.
 */
public class CustomerOrderProductItemDao extends ModelDao<OrmCustomerOrder.OrmProductItem> {
    public CustomerOrderProductItemDao(Class<OrmCustomerOrder.OrmProductItem> dataClass) throws SQLException {
        super(dataClass);
    }

    /**
     * Binds the DAO to the given connection source; the other constructor leaves that choice to
     * ModelDao.
     */
    public CustomerOrderProductItemDao(ConnectionSource connectionSource, Class<OrmCustomerOrder.OrmProductItem> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }
}
