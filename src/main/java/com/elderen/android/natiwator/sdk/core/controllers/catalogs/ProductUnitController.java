/*
 * A controller for OrmProductUnit records with nothing added to CatalogController; the DAO is
 * fixed to ProductUnitDao and the repository to the same model.
 */
package com.elderen.android.natiwator.sdk.core.controllers.catalogs;

import com.elderen.android.sdk.core.controllers.core.CatalogController;
import com.elderen.android.sdk.core.network.RestRepository;
import com.elderen.android.sdk.shared.context.ClientHelper;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductUnit;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.ProductUnitDao;

/**
 * Справочник "Единицы измерения и упаковки" (владелец упаковки - товар, вид товара или набор упаковок; у базовых единиц владельца нет)
 */
public class ProductUnitController extends CatalogController<OrmProductUnit> {
    /**
     * Passes all four arguments straight to the base class, which holds them and performs every
     * load, save and sync for this model.
     */
    public ProductUnitController(ClientHelper clientHelper, Class<OrmProductUnit> modelClass, ProductUnitDao dao, RestRepository<OrmProductUnit> repository) {
        super(clientHelper, modelClass, dao, repository);
    }
}
