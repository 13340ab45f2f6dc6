package com.elderen.android.natiwator.sdk.core.database.dao.catalogs;

import com.elderen.android.sdk.core.database.dao.core.CatalogDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductFeature;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

/**
 * Справочник "Характеристики товаров" (владелец - товар или вид товара)
 */
public class ProductFeatureDao extends CatalogDao<OrmProductFeature> {
    public ProductFeatureDao(Class<OrmProductFeature> dataClass) throws SQLException {
        super(dataClass);
    }

    public ProductFeatureDao(ConnectionSource connectionSource, Class<OrmProductFeature> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }
}
