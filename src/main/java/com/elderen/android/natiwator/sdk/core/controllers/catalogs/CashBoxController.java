/*
 * Adds no behaviour of its own. It forwards the client helper, model class, CashBoxDao and REST
 * repository to CatalogController, and requiring CashBoxDao here is what fixes the DAO type that
 * the app's createDao call must return.
 */
package com.elderen.android.natiwator.sdk.core.controllers.catalogs;

import com.elderen.android.sdk.core.controllers.core.CatalogController;
import com.elderen.android.sdk.core.network.RestRepository;
import com.elderen.android.sdk.shared.context.ClientHelper;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCashBox;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.CashBoxDao;

/**
 * Справочник "Кассы (денежные ящики)"
 */
public class CashBoxController extends CatalogController<OrmCashBox> {
    public CashBoxController(ClientHelper clientHelper, Class<OrmCashBox> modelClass, CashBoxDao dao, RestRepository<OrmCashBox> repository) {
        super(clientHelper, modelClass, dao, repository);
    }
}
