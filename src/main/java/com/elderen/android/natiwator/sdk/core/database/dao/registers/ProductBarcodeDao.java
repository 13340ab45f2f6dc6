package com.elderen.android.natiwator.sdk.core.database.dao.registers;

import com.elderen.android.natiwator.sdk.core.models.registers.OrmProductBarcode;
import com.elderen.android.sdk.core.database.dao.core.ModelDao;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

/**
 * DAO of OrmProductBarcode.
 */
public class ProductBarcodeDao extends ModelDao<OrmProductBarcode> {
    public ProductBarcodeDao(Class<OrmProductBarcode> dataClass) throws SQLException {
        super(dataClass);
    }

    public ProductBarcodeDao(ConnectionSource connectionSource, Class<OrmProductBarcode> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }
}
