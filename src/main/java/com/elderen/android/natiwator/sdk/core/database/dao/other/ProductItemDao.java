package com.elderen.android.natiwator.sdk.core.database.dao.other;

import com.elderen.android.sdk.core.database.dao.core.ModelDao;
import com.elderen.android.natiwator.sdk.core.models.other.ProductItem;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

/**
 * Строка подбора товаров: товар, характеристика, упаковка, количество, цена, скидки, НДС и суммы
 */
public class ProductItemDao extends ModelDao<ProductItem> {
    public ProductItemDao(Class<ProductItem> dataClass) throws SQLException {
        super(dataClass);
    }

    public ProductItemDao(ConnectionSource connectionSource, Class<ProductItem> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }
}
