/*
 * Builds the query of units a product can be counted in, and tells whether a unit measures a
 * quantity. builderForProduct builds its condition on ORMLite's clause stack. Each test pushes a
 * clause, and or(n) and and(n) fold the last n clauses into one. The count of owner clauses
 * therefore decides how many get ORed before the deleted and element-type tests are ANDed on.
 */
package com.elderen.android.natiwator.sdk.core.database.dao.catalogs;

import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductUnit;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductUnitPackageSet;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmProductUnitType;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmUsePackageOption;
import com.elderen.android.sdk.core.database.dao.core.CatalogDao;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.UUID;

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

    /**
     * The units a product is counted in, by name: its own unit and, unless it uses no packages,
     * its packages and those of its package set.
     */
    public QueryBuilder<OrmProductUnit, UUID> builderForProduct(OrmProduct product) throws SQLException {
        QueryBuilder<OrmProductUnit, UUID> builder = queryBuilder();
        Where<OrmProductUnit, UUID> where = builder.where();
        // This counts the owner clauses pushed so far, and the folding calls below depend on it
        // being exact.
        int owners = 0;
        if (product.getUnit() != null) {
            where.eq(OrmCatalog.FIELD_ID, new SelectArg(product.getUnit().getId()));
            owners++;
        }
        if (!OrmUsePackageOption.NotUsed.equals(product.getUsePackageOption())) {
            // whereOwner leaves exactly one clause (owner type AND owner id), so each owner adds
            // one to the count.
            whereOwner(where, OrmProduct.class.getSimpleName(), product.getId());
            owners++;
            if (product.getPackageSet() != null) {
                whereOwner(where, OrmProductUnitPackageSet.class.getSimpleName(), product.getPackageSet().getId());
                owners++;
            }
        }
        // Example: the product's unit, its own packages and a package set give 3 clauses, which
        // or(3) folds into one, while a single clause needs no folding. and(3) then joins it with
        // the two tests below. With no owner clause, and(2) leaves only those two tests.
        if (owners > 1)
            where.or(owners);
        where.eq(OrmCatalog.FIELD_DELETED, false);
        where.eq(OrmCatalog.FIELD_ELEMENT_TYPE, OrmCatalog.ElementType.ELEMENT);
        where.and(owners > 0 ? 3 : 2);
        builder.orderBy(OrmCatalog.FIELD_SEARCH_NAME, true);
        return builder;
    }

    /**
     * The owner type is matched by simple class name and the owner id by value, both bound as
     * SelectArg parameters.
     */
    private static void whereOwner(Where<OrmProductUnit, UUID> where, String ownerType, UUID ownerId) throws SQLException {
        where.and(where.eq(OrmProductUnit.FIELD_OWNER_TYPE, new SelectArg(ownerType)),
                where.eq(OrmProductUnit.FIELD_OWNER_ID, new SelectArg(ownerId)));
    }

    /** Whether the unit (a package: its base unit) measures weight, volume, area or length. */
    public boolean isMeasureUnit(OrmProductUnit unit) {
        if (unit == null)
            return false;
        OrmProductUnitType type = unit.getType();
        // A package with a base unit is judged by its base unit's type. A package without one
        // keeps the Package type, which is not in the list, so it gives false.
        if (OrmProductUnitType.Package.equals(type) && unit.getBaseUnit() != null)
            type = unit.getBaseUnit().getType();
        return Arrays.asList(OrmProductUnitType.Weight, OrmProductUnitType.Volume, OrmProductUnitType.Area,
                OrmProductUnitType.Length).contains(type);
    }
}
