/*
 * Data access for package sets, taking all of its behaviour from CatalogDao; each constructor
 * hands the model class, and optionally a connection source, to CatalogDao unchanged.
 */
package com.elderen.android.natiwator.sdk.core.database.dao.catalogs;

import com.elderen.android.sdk.core.database.dao.core.CatalogDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductUnitPackageSet;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

/**
 * Справочник "Наборы упаковок"
 */
public class ProductUnitPackageSetDao extends CatalogDao<OrmProductUnitPackageSet> {
    public ProductUnitPackageSetDao(Class<OrmProductUnitPackageSet> dataClass) throws SQLException {
        super(dataClass);
    }

    public ProductUnitPackageSetDao(ConnectionSource connectionSource, Class<OrmProductUnitPackageSet> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }
}
