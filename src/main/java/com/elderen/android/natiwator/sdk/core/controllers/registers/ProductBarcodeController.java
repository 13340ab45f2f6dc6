/*
 * Gives the product barcode register a ModelController typed to OrmProductBarcode, joining its
 * local DAO with its REST repository and adding nothing to the base class.
 */
package com.elderen.android.natiwator.sdk.core.controllers.registers;

import com.elderen.android.natiwator.sdk.core.database.dao.registers.ProductBarcodeDao;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmProductBarcode;
import com.elderen.android.sdk.core.controllers.core.ModelController;
import com.elderen.android.sdk.core.network.RestRepository;
import com.elderen.android.sdk.shared.context.ClientHelper;

/**
 * Регистр "Штрихкоды товаров"
 */
public class ProductBarcodeController extends ModelController<OrmProductBarcode> {
    /**
     * The arguments go unchanged to ModelController; the parameter type admits only
     * ProductBarcodeDao.
     */
    public ProductBarcodeController(ClientHelper clientHelper, Class<OrmProductBarcode> modelClass, ProductBarcodeDao dao, RestRepository<OrmProductBarcode> repository) {
        super(clientHelper, modelClass, dao, repository);
    }
}
