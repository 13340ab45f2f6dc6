/*
 * Ties OrmProductSeries to ProductSeriesDao and a matching RestRepository; all behaviour is
 * inherited from CatalogController.
 */
package com.elderen.android.natiwator.sdk.core.controllers.catalogs;

import com.elderen.android.sdk.core.controllers.core.CatalogController;
import com.elderen.android.sdk.core.network.RestRepository;
import com.elderen.android.sdk.shared.context.ClientHelper;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductSeries;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.ProductSeriesDao;

/**
 * Справочник "Серии товаров"
 */
public class ProductSeriesController extends CatalogController<OrmProductSeries> {
    /**
     * Forwards the helper, model class, DAO and repository unchanged to the base class; nothing is
     * checked here.
     */
    public ProductSeriesController(ClientHelper clientHelper, Class<OrmProductSeries> modelClass, ProductSeriesDao dao, RestRepository<OrmProductSeries> repository) {
        super(clientHelper, modelClass, dao, repository);
    }
}
