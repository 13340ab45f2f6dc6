package com.elderen.android.natiwator.sdk.core.database.dao.catalogs;

import com.elderen.android.sdk.core.database.dao.core.CatalogDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductUnit;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

/**
 * Справочник "Единицы измерения и упаковки" (владелец упаковки - товар, вид товара или набор упаковок; у базовых единиц владельца нет)
 */
public class ProductUnitDao extends CatalogDao<OrmProductUnit> {
    public ProductUnitDao(Class<OrmProductUnit> dataClass) throws SQLException {
        super(dataClass);
    }

    public ProductUnitDao(ConnectionSource connectionSource, Class<OrmProductUnit> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }
}
