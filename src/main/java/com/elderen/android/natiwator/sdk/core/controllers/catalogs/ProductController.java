/*
 * A controller for OrmProduct records with no methods of its own, wiring ProductDao and a matching
 * repository into CatalogController.
 */
package com.elderen.android.natiwator.sdk.core.controllers.catalogs;

import com.elderen.android.sdk.core.controllers.core.CatalogController;
import com.elderen.android.sdk.core.network.RestRepository;
import com.elderen.android.sdk.shared.context.ClientHelper;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.ProductDao;

/**
 * Справочник "Товары"
 */
public class ProductController extends CatalogController<OrmProduct> {
    /**
     * Passes the helper, model class, DAO and repository unchanged to the base class, with no
     * checks of its own.
     */
    public ProductController(ClientHelper clientHelper, Class<OrmProduct> modelClass, ProductDao dao, RestRepository<OrmProduct> repository) {
        super(clientHelper, modelClass, dao, repository);
    }
}
