/*
 * Ties OrmPriceType to PriceTypeDao and a same-model RestRepository; the behaviour is entirely
 * CatalogController's.
 */
package com.elderen.android.natiwator.sdk.core.controllers.catalogs;

import com.elderen.android.sdk.core.controllers.core.CatalogController;
import com.elderen.android.sdk.core.network.RestRepository;
import com.elderen.android.sdk.shared.context.ClientHelper;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPriceType;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.PriceTypeDao;

/**
 * Справочник "Виды цен"
 */
public class PriceTypeController extends CatalogController<OrmPriceType> {
    /**
     * Forwards its arguments as given; the declared DAO type is the only constraint this
     * constructor adds over the base class.
     */
    public PriceTypeController(ClientHelper clientHelper, Class<OrmPriceType> modelClass, PriceTypeDao dao, RestRepository<OrmPriceType> repository) {
        super(clientHelper, modelClass, dao, repository);
    }
}
