/*
 * Finds the warehouses that hold a product. A subquery over the product-in-stock register sums
 * balances per warehouse for that product. The outer query keeps the not-deleted warehouses whose
 * id has a positive total, ordered by search name.
 */
package com.elderen.android.natiwator.sdk.core.database.dao.catalogs;

import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmWarehouse;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmProductInStock;
import com.elderen.android.sdk.core.database.dao.core.CatalogDao;
import com.elderen.android.sdk.core.database.dao.core.ModelDao;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.shared.helpers.OrmHelper;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.UUID;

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

    /** The warehouses where the product is in stock (more than zero), by name. */
    public QueryBuilder<OrmWarehouse, UUID> builderForProductInStock(OrmProduct product) throws SQLException {
        // The assignment needs the DAO set up for OrmProductInStock to be a ModelDao.
        ModelDao<OrmProductInStock> inStockDao = DaoManager.createDao(getConnectionSource(), OrmProductInStock.class);
        QueryBuilder<OrmProductInStock, UUID> inStock = inStockDao.queryBuilder();
        inStock.selectColumns(OrmProductInStock.FIELD_WAREHOUSE);
        inStock.where().eq(OrmProductInStock.FIELD_PRODUCT, new SelectArg(OrmHelper.extractId(product)));
        // total() is SQLite's sum that gives 0.0 instead of null for a group of nulls. For
        // example, +3 and -3 sum to 0, so that warehouse is left out.
        inStock.groupBy(OrmProductInStock.FIELD_WAREHOUSE).having("total(" + OrmProductInStock.FIELD_IN_STOCK + ") > 0");

        QueryBuilder<OrmWarehouse, UUID> builder = queryBuilder();
        // Besides the IN subquery, only the deleted flag is tested here.
        builder.where().in(OrmCatalog.FIELD_ID, inStock).and().eq(OrmCatalog.FIELD_DELETED, false);
        builder.orderBy(OrmCatalog.FIELD_SEARCH_NAME, true);
        return builder;
    }
}
