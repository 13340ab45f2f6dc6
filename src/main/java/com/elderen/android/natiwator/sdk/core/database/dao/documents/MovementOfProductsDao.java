/*
 * Gives movement-of-products documents a DAO on the DocumentDao base, while their line items have
 * a ModelDao of their own. It adds nothing of its own: both constructors forward the entity class,
 * and optionally a connection source, to DocumentDao.
 */
package com.elderen.android.natiwator.sdk.core.database.dao.documents;

import com.elderen.android.natiwator.sdk.core.models.documents.OrmMovementOfProducts;
import com.elderen.android.sdk.core.database.dao.core.DocumentDao;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

/**
 * DAO of OrmMovementOfProducts.
 */
public class MovementOfProductsDao extends DocumentDao<OrmMovementOfProducts> {
    public MovementOfProductsDao(Class<OrmMovementOfProducts> dataClass) throws SQLException {
        super(dataClass);
    }

    public MovementOfProductsDao(ConnectionSource connectionSource, Class<OrmMovementOfProducts> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }
}
