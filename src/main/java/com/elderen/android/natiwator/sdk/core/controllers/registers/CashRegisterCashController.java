/*
 * Handles OrmCashRegisterCash register rows through ModelController, wiring CashRegisterCashDao
 * and a matching repository with no methods of its own.
 */
package com.elderen.android.natiwator.sdk.core.controllers.registers;

import com.elderen.android.natiwator.sdk.core.database.dao.registers.CashRegisterCashDao;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmCashRegisterCash;
import com.elderen.android.sdk.core.controllers.core.ModelController;
import com.elderen.android.sdk.core.network.RestRepository;
import com.elderen.android.sdk.shared.context.ClientHelper;

/**
 * Регистр "Денежные средства в кассе ККМ"
 */
public class CashRegisterCashController extends ModelController<OrmCashRegisterCash> {
    /**
     * All four arguments pass to ModelController unchanged; only the declared DAO type narrows
     * what can be given.
     */
    public CashRegisterCashController(ClientHelper clientHelper, Class<OrmCashRegisterCash> modelClass, CashRegisterCashDao dao, RestRepository<OrmCashRegisterCash> repository) {
        super(clientHelper, modelClass, dao, repository);
    }
}
