/*
 * Builds query builders over product features for one product, sorted by search name, without
 * running them, so callers can still add conditions or run them. Both public methods rely on
 * whereByProduct. It picks the owner the features hang on, which is the product itself or its
 * kind, and leaves out deleted rows and non-element rows. The in-stock variant adds an IN test
 * against a subquery over the product-in-stock register, so only features whose summed balance is
 * positive remain.
 */
package com.elderen.android.natiwator.sdk.core.database.dao.catalogs;

import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductFeature;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductKind;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmWarehouse;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmUseFeatureOption;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmProductInStock;
import com.elderen.android.sdk.core.database.dao.core.CatalogDao;
import com.elderen.android.sdk.core.database.dao.core.ModelDao;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.shared.helpers.OrmHelper;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.UUID;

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

    /**
     * The product's features, by name: its own, or its kind's when the product uses the
     * features of its kind.
     */
    public QueryBuilder<OrmProductFeature, UUID> builderByProduct(OrmProduct product) throws SQLException {
        QueryBuilder<OrmProductFeature, UUID> builder = queryBuilder();
        // whereByProduct pushes a single AND of four tests, so that clause is this builder's whole
        // condition.
        whereByProduct(builder.where(), product);
        builder.orderBy(OrmCatalog.FIELD_SEARCH_NAME, true);
        return builder;
    }

    /**
     * The product's features that are in stock (more than zero) at the warehouse, or at any
     * warehouse without one, by name.
     */
    public QueryBuilder<OrmProductFeature, UUID> builderByProductWithInStock(OrmProduct product, OrmWarehouse warehouse) throws SQLException {
        // The assignment needs the DAO set up for OrmProductInStock to be a ModelDao; it shares
        // this DAO's connection source.
        ModelDao<OrmProductInStock> inStockDao = DaoManager.createDao(getConnectionSource(), OrmProductInStock.class);
        QueryBuilder<OrmProductInStock, UUID> inStock = inStockDao.queryBuilder();
        // Only the feature column is selected, because the IN test on the feature id needs a
        // single-column subquery.
        inStock.selectColumns(OrmProductInStock.FIELD_FEATURE);
        Where<OrmProductInStock, UUID> inStockWhere = inStock.where();
        inStockWhere.eq(OrmProductInStock.FIELD_PRODUCT, new SelectArg(OrmHelper.extractId(product)));
        // With a null warehouse, or one without an id, no warehouse test is added, so balances are
        // summed over every warehouse.
        if (OrmHelper.extractId(warehouse) != null)
            inStockWhere.and().eq(OrmProductInStock.FIELD_WAREHOUSE, new SelectArg(warehouse.getId()));
        // Rows are summed per feature: +5 at one warehouse and -5 at another give 0 and drop the
        // feature, while +5 and -2 give 3 and keep it.
        inStock.groupBy(OrmProductInStock.FIELD_FEATURE).having("total(" + OrmProductInStock.FIELD_IN_STOCK + ") > 0");

        QueryBuilder<OrmProductFeature, UUID> builder = queryBuilder();
        Where<OrmProductFeature, UUID> where = builder.where();
        // whereByProduct leaves one combined clause on the stack, so the IN test chained after it
        // must hold as well.
        whereByProduct(where, product);
        where.and().in(OrmCatalog.FIELD_ID, inStock);
        builder.orderBy(OrmCatalog.FIELD_SEARCH_NAME, true);
        return builder;
    }

    /**
     * The kind is the owner only when the product has a kind and its option is UseByKind or
     * UseByAnotherKind. For example, UseByKind with no kind falls back to the product's own
     * features. The owner type is matched by simple class name.
     */
    private static void whereByProduct(Where<OrmProductFeature, UUID> where, OrmProduct product) throws SQLException {
        boolean byKind = product.getKind() != null && (OrmUseFeatureOption.UseByKind.equals(product.getUseFeatureOption())
                || OrmUseFeatureOption.UseByAnotherKind.equals(product.getUseFeatureOption()));
        where.and(where.eq(OrmProductFeature.FIELD_OWNER_TYPE, new SelectArg(byKind ? OrmProductKind.class.getSimpleName() : OrmProduct.class.getSimpleName())),
                where.eq(OrmProductFeature.FIELD_OWNER_ID, new SelectArg(byKind ? product.getKind().getId() : product.getId())),
                where.eq(OrmCatalog.FIELD_DELETED, false),
                where.eq(OrmCatalog.FIELD_ELEMENT_TYPE, OrmCatalog.ElementType.ELEMENT));
    }
}
