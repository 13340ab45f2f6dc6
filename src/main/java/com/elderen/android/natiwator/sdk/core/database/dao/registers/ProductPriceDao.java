package com.elderen.android.natiwator.sdk.core.database.dao.registers;

import com.elderen.android.natiwator.sdk.core.models.registers.OrmProductPrice;
import com.elderen.android.sdk.core.database.dao.core.ModelDao;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

/**
 * DAO of OrmProductPrice.
 */
public class ProductPriceDao extends ModelDao<OrmProductPrice> {
    public ProductPriceDao(Class<OrmProductPrice> dataClass) throws SQLException {
        super(dataClass);
    }

    public ProductPriceDao(ConnectionSource connectionSource, Class<OrmProductPrice> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }
}
