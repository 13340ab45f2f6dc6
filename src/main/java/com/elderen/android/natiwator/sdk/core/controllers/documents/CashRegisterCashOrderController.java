/*
 * A controller for OrmCashRegisterCashOrder documents built on ModelController, wiring
 * CashRegisterCashOrderDao and a matching repository with no methods of its own.
 */
package com.elderen.android.natiwator.sdk.core.controllers.documents;

import com.elderen.android.natiwator.sdk.core.database.dao.documents.CashRegisterCashOrderDao;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCashRegisterCashOrder;
import com.elderen.android.sdk.core.controllers.core.ModelController;
import com.elderen.android.sdk.core.network.RestRepository;
import com.elderen.android.sdk.shared.context.ClientHelper;

/**
 * Документ "Кассовый ордер"
 */
public class CashRegisterCashOrderController extends ModelController<OrmCashRegisterCashOrder> {
    /**
     * Hands its arguments unchanged to ModelController, which owns the DAO and repository from
     * here on.
     */
    public CashRegisterCashOrderController(ClientHelper clientHelper, Class<OrmCashRegisterCashOrder> modelClass, CashRegisterCashOrderDao dao, RestRepository<OrmCashRegisterCashOrder> repository) {
        super(clientHelper, modelClass, dao, repository);
    }
}
