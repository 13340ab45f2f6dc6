/*
 * Gives the product stock register a ModelController typed to OrmProductInStock, joining its local
 * DAO with its REST repository and adding nothing to the base class.
 */
package com.elderen.android.natiwator.sdk.core.controllers.registers;

import com.elderen.android.natiwator.sdk.core.database.dao.registers.ProductInStockDao;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmProductInStock;
import com.elderen.android.sdk.core.controllers.core.ModelController;
import com.elderen.android.sdk.core.network.RestRepository;
import com.elderen.android.sdk.shared.context.ClientHelper;

/**
 * Регистр "Остатки товаров"
 */
public class ProductInStockController extends ModelController<OrmProductInStock> {
    /**
     * The arguments go unchanged to ModelController; the parameter type admits only
     * ProductInStockDao.
     */
    public ProductInStockController(ClientHelper clientHelper, Class<OrmProductInStock> modelClass, ProductInStockDao dao, RestRepository<OrmProductInStock> repository) {
        super(clientHelper, modelClass, dao, repository);
    }
}
