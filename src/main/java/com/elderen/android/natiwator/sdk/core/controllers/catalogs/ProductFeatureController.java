/*
 * Binds OrmProductFeature to ProductFeatureDao and a same-model RestRepository, leaving every
 * operation to CatalogController.
 */
package com.elderen.android.natiwator.sdk.core.controllers.catalogs;

import com.elderen.android.sdk.core.controllers.core.CatalogController;
import com.elderen.android.sdk.core.network.RestRepository;
import com.elderen.android.sdk.shared.context.ClientHelper;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductFeature;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.ProductFeatureDao;

/**
 * Справочник "Характеристики товаров" (владелец - товар или вид товара)
 */
public class ProductFeatureController extends CatalogController<OrmProductFeature> {
    /**
     * Forwards all four arguments to CatalogController unchanged; the DAO must be a
     * ProductFeatureDao, so a mismatched DAO fails at compile time.
     */
    public ProductFeatureController(ClientHelper clientHelper, Class<OrmProductFeature> modelClass, ProductFeatureDao dao, RestRepository<OrmProductFeature> repository) {
        super(clientHelper, modelClass, dao, repository);
    }
}
