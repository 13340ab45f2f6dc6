/*
 * A controller for OrmPaymentOption records that adds nothing to CatalogController except fixing
 * the DAO type to PaymentOptionDao.
 */
package com.elderen.android.natiwator.sdk.core.controllers.catalogs;

import com.elderen.android.sdk.core.controllers.core.CatalogController;
import com.elderen.android.sdk.core.network.RestRepository;
import com.elderen.android.sdk.shared.context.ClientHelper;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPaymentOption;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.PaymentOptionDao;

/**
 * Справочник "Варианты оплаты"
 */
public class PaymentOptionController extends CatalogController<OrmPaymentOption> {
    /**
     * All four arguments pass straight to the base class, which owns them from here; the
     * repository must be typed to the same model.
     */
    public PaymentOptionController(ClientHelper clientHelper, Class<OrmPaymentOption> modelClass, PaymentOptionDao dao, RestRepository<OrmPaymentOption> repository) {
        super(clientHelper, modelClass, dao, repository);
    }
}
