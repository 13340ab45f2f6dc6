/*
 * Passes its arguments to CatalogController unchanged. Because the DAO parameter is a CurrencyDao,
 * the DAO that ORMLite returns for OrmCurrency must be of that class, or the app fails while
 * registering controllers.
 */
package com.elderen.android.natiwator.sdk.core.controllers.catalogs;

import com.elderen.android.sdk.core.controllers.core.CatalogController;
import com.elderen.android.sdk.core.network.RestRepository;
import com.elderen.android.sdk.shared.context.ClientHelper;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCurrency;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.CurrencyDao;

/**
 * Справочник "Валюты"
 */
public class CurrencyController extends CatalogController<OrmCurrency> {
    public CurrencyController(ClientHelper clientHelper, Class<OrmCurrency> modelClass, CurrencyDao dao, RestRepository<OrmCurrency> repository) {
        super(clientHelper, modelClass, dao, repository);
    }
}
