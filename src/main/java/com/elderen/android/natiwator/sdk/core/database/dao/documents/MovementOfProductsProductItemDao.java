/*
 * Gives the line items of movements of products their own ModelDao, apart from the DocumentDao of
 * the movement itself. ProductItemDao turns these lines into selection lines and back. Both
 * constructors only forward the entity class, and optionally a connection source, to ModelDao.
 */
package com.elderen.android.natiwator.sdk.core.database.dao.documents;

import com.elderen.android.natiwator.sdk.core.models.documents.OrmMovementOfProducts;
import com.elderen.android.sdk.core.database.dao.core.ModelDao;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

/**
 * DAO of OrmMovementOfProducts.OrmProductItem.
 */
public class MovementOfProductsProductItemDao extends ModelDao<OrmMovementOfProducts.OrmProductItem> {
    public MovementOfProductsProductItemDao(Class<OrmMovementOfProducts.OrmProductItem> dataClass) throws SQLException {
        super(dataClass);
    }

    public MovementOfProductsProductItemDao(ConnectionSource connectionSource, Class<OrmMovementOfProducts.OrmProductItem> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }
}
