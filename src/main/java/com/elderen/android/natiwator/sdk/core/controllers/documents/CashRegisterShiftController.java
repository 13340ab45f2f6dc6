/*
 * Handles OrmCashRegisterShift documents through ModelController, with CashRegisterShiftDao and a
 * same-model repository; it adds no behaviour.
 */
package com.elderen.android.natiwator.sdk.core.controllers.documents;

import com.elderen.android.natiwator.sdk.core.database.dao.documents.CashRegisterShiftDao;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCashRegisterShift;
import com.elderen.android.sdk.core.controllers.core.ModelController;
import com.elderen.android.sdk.core.network.RestRepository;
import com.elderen.android.sdk.shared.context.ClientHelper;

/**
 * Документ "Кассовая смена"
 */
public class CashRegisterShiftController extends ModelController<OrmCashRegisterShift> {
    /**
     * All four arguments pass to the base class as given; only the DAO's declared type narrows
     * what can be wired in.
     */
    public CashRegisterShiftController(ClientHelper clientHelper, Class<OrmCashRegisterShift> modelClass, CashRegisterShiftDao dao, RestRepository<OrmCashRegisterShift> repository) {
        super(clientHelper, modelClass, dao, repository);
    }
}
