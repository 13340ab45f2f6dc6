/*
 * Binds OrmProductUnitPackageSet to ProductUnitPackageSetDao and a same-model repository, with no
 * methods beyond what CatalogController gives.
 */
package com.elderen.android.natiwator.sdk.core.controllers.catalogs;

import com.elderen.android.sdk.core.controllers.core.CatalogController;
import com.elderen.android.sdk.core.network.RestRepository;
import com.elderen.android.sdk.shared.context.ClientHelper;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductUnitPackageSet;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.ProductUnitPackageSetDao;

/**
 * Справочник "Наборы упаковок"
 */
public class ProductUnitPackageSetController extends CatalogController<OrmProductUnitPackageSet> {
    /**
     * Forwards its arguments unchanged; the declared DAO type keeps a DAO for another model from
     * being passed in.
     */
    public ProductUnitPackageSetController(ClientHelper clientHelper, Class<OrmProductUnitPackageSet> modelClass, ProductUnitPackageSetDao dao, RestRepository<OrmProductUnitPackageSet> repository) {
        super(clientHelper, modelClass, dao, repository);
    }
}
