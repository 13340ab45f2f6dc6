/*
 * Binds OrmWarehouse to WarehouseDao and a same-model RestRepository, with every operation
 * inherited from CatalogController.
 */
package com.elderen.android.natiwator.sdk.core.controllers.catalogs;

import com.elderen.android.sdk.core.controllers.core.CatalogController;
import com.elderen.android.sdk.core.network.RestRepository;
import com.elderen.android.sdk.shared.context.ClientHelper;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmWarehouse;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.WarehouseDao;

/**
 * Справочник "Склады"
 */
public class WarehouseController extends CatalogController<OrmWarehouse> {
    /**
     * Passes all four arguments straight through; nothing is checked or stored in this class.
     */
    public WarehouseController(ClientHelper clientHelper, Class<OrmWarehouse> modelClass, WarehouseDao dao, RestRepository<OrmWarehouse> repository) {
        super(clientHelper, modelClass, dao, repository);
    }
}
