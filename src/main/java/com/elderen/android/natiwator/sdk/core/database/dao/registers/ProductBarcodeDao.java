/*
 * Finds a product barcode row either by the full barcode or by a GTIN. Both public lookups go
 * through one private query that skips blank input and deleted rows and returns only the first
 * match.
 */
package com.elderen.android.natiwator.sdk.core.database.dao.registers;

import com.elderen.android.natiwator.sdk.core.models.registers.OrmProductBarcode;
import com.elderen.android.sdk.core.database.dao.core.ModelDao;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.j256.ormlite.stmt.SelectArg;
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

    /** The product barcode with exactly that barcode, or null. */
    public OrmProductBarcode queryForBarcode(String barcode) throws SQLException {
        return queryForColumn(OrmProductBarcode.FIELD_BARCODE, barcode);
    }

    /** The product barcode of that GTIN (of a marking code), or null. */
    public OrmProductBarcode queryForGtin(String gtin) throws SQLException {
        return queryForColumn(OrmProductBarcode.FIELD_GTIN, gtin);
    }

    private OrmProductBarcode queryForColumn(String column, String value) throws SQLException {
        // Null or empty input returns null without querying, so an empty value never matches a row
        // whose column is empty.
        if (value == null || value.isEmpty())
            return null;
        // When several non-deleted rows hold the same value, only the first one returned is given.
        return queryForFirst(queryBuilder().where()
                .eq(column, new SelectArg(value))
                .and().eq(OrmModel.FIELD_DELETED, false)
                .prepare());
    }
}
