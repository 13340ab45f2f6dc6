/*
 * Gives the fiscal operation register a ModelController typed to OrmFiscalOperation, joining its
 * local DAO with its REST repository and adding no behaviour of its own.
 */
package com.elderen.android.natiwator.sdk.core.controllers.registers;

import com.elderen.android.natiwator.sdk.core.database.dao.registers.FiscalOperationDao;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmFiscalOperation;
import com.elderen.android.sdk.core.controllers.core.ModelController;
import com.elderen.android.sdk.core.network.RestRepository;
import com.elderen.android.sdk.shared.context.ClientHelper;

/**
 * Регистр "Фискальные операции"
 */
public class FiscalOperationController extends ModelController<OrmFiscalOperation> {
    /**
     * The arguments go unchanged to ModelController; the parameter type admits only
     * FiscalOperationDao.
     */
    public FiscalOperationController(ClientHelper clientHelper, Class<OrmFiscalOperation> modelClass, FiscalOperationDao dao, RestRepository<OrmFiscalOperation> repository) {
        super(clientHelper, modelClass, dao, repository);
    }
}
