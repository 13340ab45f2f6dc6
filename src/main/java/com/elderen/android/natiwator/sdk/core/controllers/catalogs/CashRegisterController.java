/*
 * Passes its arguments straight to CatalogController. Declaring CashRegisterDao as the parameter
 * makes the app's createDao call produce that DAO type, so the model's table annotation has to
 * name it.
 */
package com.elderen.android.natiwator.sdk.core.controllers.catalogs;

import com.elderen.android.sdk.core.controllers.core.CatalogController;
import com.elderen.android.sdk.core.network.RestRepository;
import com.elderen.android.sdk.shared.context.ClientHelper;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCashRegister;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.CashRegisterDao;

/**
 * Справочник "Кассы ККМ"
 */
public class CashRegisterController extends CatalogController<OrmCashRegister> {
    public CashRegisterController(ClientHelper clientHelper, Class<OrmCashRegister> modelClass, CashRegisterDao dao, RestRepository<OrmCashRegister> repository) {
        super(clientHelper, modelClass, dao, repository);
    }
}
