package com.elderen.android.natiwator.sdk.core.controllers.registers;

import com.elderen.android.natiwator.sdk.core.database.dao.registers.SerialNumberInStockDao;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmSerialNumberInStock;
import com.elderen.android.sdk.core.controllers.core.ModelController;
import com.elderen.android.sdk.core.network.RestRepository;
import com.elderen.android.sdk.shared.context.ClientHelper;

/**
 * Регистр "Серийные номера на складах"
 */
public class SerialNumberInStockController extends ModelController<OrmSerialNumberInStock> {
    public SerialNumberInStockController(ClientHelper clientHelper, Class<OrmSerialNumberInStock> modelClass, SerialNumberInStockDao dao, RestRepository<OrmSerialNumberInStock> repository) {
        super(clientHelper, modelClass, dao, repository);
    }
}
