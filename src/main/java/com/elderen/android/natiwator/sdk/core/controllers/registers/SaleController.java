package com.elderen.android.natiwator.sdk.core.controllers.registers;

import com.elderen.android.natiwator.sdk.core.database.dao.registers.SaleDao;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmSale;
import com.elderen.android.sdk.core.controllers.core.ModelController;
import com.elderen.android.sdk.core.network.RestRepository;
import com.elderen.android.sdk.shared.context.ClientHelper;

/**
 * Регистр "Продажи"
 */
public class SaleController extends ModelController<OrmSale> {
    public SaleController(ClientHelper clientHelper, Class<OrmSale> modelClass, SaleDao dao, RestRepository<OrmSale> repository) {
        super(clientHelper, modelClass, dao, repository);
    }
}
