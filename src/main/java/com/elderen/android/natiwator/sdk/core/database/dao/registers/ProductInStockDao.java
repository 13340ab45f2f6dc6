package com.elderen.android.natiwator.sdk.core.database.dao.registers;

import com.elderen.android.natiwator.sdk.core.models.registers.OrmProductInStock;
import com.elderen.android.sdk.core.database.dao.core.ModelDao;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

/**
 * DAO of OrmProductInStock.
 */
public class ProductInStockDao extends ModelDao<OrmProductInStock> {
    public ProductInStockDao(Class<OrmProductInStock> dataClass) throws SQLException {
        super(dataClass);
    }

    public ProductInStockDao(ConnectionSource connectionSource, Class<OrmProductInStock> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }
}
