/*
 * Sums a product's stock and reserve over the rows of the product-in-stock table with one raw SQL
 * query. The query adds the feature and warehouse filters only when those objects carry an id.
 */
package com.elderen.android.natiwator.sdk.core.database.dao.registers;

import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductFeature;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmWarehouse;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmProductInStock;
import com.elderen.android.sdk.core.database.dao.core.ModelDao;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.shared.helpers.OrmHelper;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * DAO of OrmProductInStock.
 */
public class ProductInStockDao extends ModelDao<OrmProductInStock> {
    public ProductInStockDao(Class<OrmProductInStock> dataClass) throws SQLException {
        super(dataClass);
    }

    public ProductInStockDao(ConnectionSource connectionSource, Class<OrmProductInStock> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /**
     * The product's stock and reserve, {inStock, inReserve}: the sums of its balance rows, of
     * the feature and the warehouse when they are given (null: all of them).
     */
    public OrmDecimal[] getInStock(OrmProduct product, OrmProductFeature feature, OrmWarehouse warehouse) throws SQLException {
        List<String> args = new ArrayList<>();
        // Column and table names go into the SQL text, while values go as ? parameters in args,
        // whose order must follow the placeholders. total() gives 0.0, not NULL, when no row
        // matches, so both results are always numbers.
        StringBuilder sql = new StringBuilder("SELECT total(" + OrmProductInStock.FIELD_IN_STOCK + "), total("
                + OrmProductInStock.FIELD_IN_RESERVE + ") FROM `" + getTableInfo().getTableName() + "` WHERE "
                + OrmProductInStock.FIELD_PRODUCT + " = ?");
        args.add(OrmHelper.extractStringId(product));
        // A feature or warehouse without an id adds no filter, and the sums then cover every
        // feature or warehouse. For example, product P with no feature and warehouse W gives
        // "WHERE product = ? AND warehouse = ?" with args [P's id, W's id].
        if (OrmHelper.extractId(feature) != null) {
            sql.append(" AND ").append(OrmProductInStock.FIELD_FEATURE).append(" = ?");
            args.add(OrmHelper.extractStringId(feature));
        }
        if (OrmHelper.extractId(warehouse) != null) {
            sql.append(" AND ").append(OrmProductInStock.FIELD_WAREHOUSE).append(" = ?");
            args.add(OrmHelper.extractStringId(warehouse));
        }
        // The aggregate query yields one row; row[0] and row[1] are the two totals in select
        // order.
        String[] row = queryRaw(sql.toString(), args.toArray(new String[0])).getFirstResult();
        return new OrmDecimal[]{OrmDecimal.valueOf(row[0]), OrmDecimal.valueOf(row[1])};
    }
}
