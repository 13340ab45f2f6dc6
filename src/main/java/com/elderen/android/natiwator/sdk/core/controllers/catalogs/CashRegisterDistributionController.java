/*
 * A thin CatalogController over CashRegisterDistributionDao that forwards everything to its
 * superclass. The per-product-kind items nested in this model do not go through it: the app
 * registers them with a plain ModelController of their own, with no repository.
 */
package com.elderen.android.natiwator.sdk.core.controllers.catalogs;

import com.elderen.android.sdk.core.controllers.core.CatalogController;
import com.elderen.android.sdk.core.network.RestRepository;
import com.elderen.android.sdk.shared.context.ClientHelper;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCashRegisterDistribution;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.CashRegisterDistributionDao;

/**
 * Справочник "Распределение по отделам ККМ": номер отдела по умолчанию и номера отделов по видам товаров
 */
public class CashRegisterDistributionController extends CatalogController<OrmCashRegisterDistribution> {
    public CashRegisterDistributionController(ClientHelper clientHelper, Class<OrmCashRegisterDistribution> modelClass, CashRegisterDistributionDao dao, RestRepository<OrmCashRegisterDistribution> repository) {
        super(clientHelper, modelClass, dao, repository);
    }
}
