package com.elderen.android.natiwator.sdk.core.database.dao.catalogs;

import com.elderen.android.sdk.core.database.dao.core.CatalogDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmWarehouse;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

/**
 * Справочник "Склады"
 */
public class WarehouseDao extends CatalogDao<OrmWarehouse> {
    public WarehouseDao(Class<OrmWarehouse> dataClass) throws SQLException {
        super(dataClass);
    }

    public WarehouseDao(ConnectionSource connectionSource, Class<OrmWarehouse> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }
}
