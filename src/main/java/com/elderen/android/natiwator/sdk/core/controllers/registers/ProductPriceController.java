/*
 * Gives the product price register a ModelController typed to OrmProductPrice, joining its local
 * DAO with its REST repository and adding nothing to the base class.
 */
package com.elderen.android.natiwator.sdk.core.controllers.registers;

import com.elderen.android.natiwator.sdk.core.database.dao.registers.ProductPriceDao;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmProductPrice;
import com.elderen.android.sdk.core.controllers.core.ModelController;
import com.elderen.android.sdk.core.network.RestRepository;
import com.elderen.android.sdk.shared.context.ClientHelper;

/**
 * Регистр "Цены товаров"
 */
public class ProductPriceController extends ModelController<OrmProductPrice> {
    /**
     * The arguments go unchanged to ModelController; the parameter type admits only
     * ProductPriceDao.
     */
    public ProductPriceController(ClientHelper clientHelper, Class<OrmProductPrice> modelClass, ProductPriceDao dao, RestRepository<OrmProductPrice> repository) {
        super(clientHelper, modelClass, dao, repository);
    }
}
