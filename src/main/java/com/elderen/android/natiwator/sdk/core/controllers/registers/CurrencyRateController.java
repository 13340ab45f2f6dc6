/*
 * Gives the currency rate register a ModelController typed to OrmCurrencyRate, joining its local
 * DAO with its REST repository and adding nothing to the base class.
 */
package com.elderen.android.natiwator.sdk.core.controllers.registers;

import com.elderen.android.natiwator.sdk.core.database.dao.registers.CurrencyRateDao;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmCurrencyRate;
import com.elderen.android.sdk.core.controllers.core.ModelController;
import com.elderen.android.sdk.core.network.RestRepository;
import com.elderen.android.sdk.shared.context.ClientHelper;

/**
 * Регистр "Курсы валют"
 */
public class CurrencyRateController extends ModelController<OrmCurrencyRate> {
    /**
     * The arguments go unchanged to ModelController; the parameter type admits only
     * CurrencyRateDao.
     */
    public CurrencyRateController(ClientHelper clientHelper, Class<OrmCurrencyRate> modelClass, CurrencyRateDao dao, RestRepository<OrmCurrencyRate> repository) {
        super(clientHelper, modelClass, dao, repository);
    }
}
