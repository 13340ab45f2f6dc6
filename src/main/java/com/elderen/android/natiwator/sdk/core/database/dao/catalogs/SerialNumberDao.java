/*
 * Queries serial numbers in two ways. builderForProduct returns a name-ordered builder, not yet
 * run, for one product's serial numbers. fetchBySerialNumber runs its query at once and returns
 * the matches across all products.
 */
package com.elderen.android.natiwator.sdk.core.database.dao.catalogs;

import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmSerialNumber;
import com.elderen.android.sdk.core.database.dao.core.CatalogDao;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.shared.helpers.OrmHelper;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;
import java.util.UUID;

/**
 * Справочник "Серийные номера" (владелец - товар)
 */
public class SerialNumberDao extends CatalogDao<OrmSerialNumber> {
    public SerialNumberDao(Class<OrmSerialNumber> dataClass) throws SQLException {
        super(dataClass);
    }

    public SerialNumberDao(ConnectionSource connectionSource, Class<OrmSerialNumber> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /** The product's serial numbers, by name. */
    public QueryBuilder<OrmSerialNumber, UUID> builderForProduct(OrmProduct product) throws SQLException {
        QueryBuilder<OrmSerialNumber, UUID> builder = queryBuilder();
        // The owner is always matched as OrmProduct by simple class name, and deleted and
        // non-element rows are left out.
        Where<OrmSerialNumber, UUID> where = builder.where();
        where.and(where.eq(OrmSerialNumber.FIELD_OWNER_TYPE, new SelectArg(OrmProduct.class.getSimpleName())),
                where.eq(OrmSerialNumber.FIELD_OWNER_ID, new SelectArg(OrmHelper.extractId(product))),
                where.eq(OrmCatalog.FIELD_DELETED, false),
                where.eq(OrmCatalog.FIELD_ELEMENT_TYPE, OrmCatalog.ElementType.ELEMENT));
        builder.orderBy(OrmCatalog.FIELD_SEARCH_NAME, true);
        return builder;
    }

    /** The serial numbers (of any product) that are exactly that text. */
    public List<OrmSerialNumber> fetchBySerialNumber(String serialNumber) throws SQLException {
        // Several products may carry the same text, so the result is a list, possibly empty. Only
        // deleted rows are excluded here; there is no element-type test.
        return query(queryBuilder().where()
                .eq(OrmSerialNumber.FIELD_SERIAL_NUMBER, new SelectArg(serialNumber))
                .and().eq(OrmCatalog.FIELD_DELETED, false)
                .prepare());
    }
}
