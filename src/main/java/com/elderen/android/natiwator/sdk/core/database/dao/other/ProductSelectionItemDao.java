/*
 * Gives the product selection rows their own ModelDao; each row carries stock, reserve and price.
 * Both constructors only forward the entity class, and optionally a connection source, to
 * ModelDao.
 */
package com.elderen.android.natiwator.sdk.core.database.dao.other;

import com.elderen.android.sdk.core.database.dao.core.ModelDao;
import com.elderen.android.natiwator.sdk.core.models.other.ProductSelectionItem;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

/**
 * Товар в списке подбора с остатком, резервом и ценой (строка запроса к таблице товаров)
 */
public class ProductSelectionItemDao extends ModelDao<ProductSelectionItem> {
    public ProductSelectionItemDao(Class<ProductSelectionItem> dataClass) throws SQLException {
        super(dataClass);
    }

    public ProductSelectionItemDao(ConnectionSource connectionSource, Class<ProductSelectionItem> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }
}
