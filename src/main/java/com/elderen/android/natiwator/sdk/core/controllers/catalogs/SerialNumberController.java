/*
 * A controller for OrmSerialNumber records that adds no behaviour, wiring SerialNumberDao and a
 * matching RestRepository into CatalogController.
 */
package com.elderen.android.natiwator.sdk.core.controllers.catalogs;

import com.elderen.android.sdk.core.controllers.core.CatalogController;
import com.elderen.android.sdk.core.network.RestRepository;
import com.elderen.android.sdk.shared.context.ClientHelper;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmSerialNumber;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.SerialNumberDao;

/**
 * Справочник "Серийные номера" (владелец - товар)
 */
public class SerialNumberController extends CatalogController<OrmSerialNumber> {
    /**
     * Hands the helper, model class, DAO and repository to the base class as given, with no
     * validation here.
     */
    public SerialNumberController(ClientHelper clientHelper, Class<OrmSerialNumber> modelClass, SerialNumberDao dao, RestRepository<OrmSerialNumber> repository) {
        super(clientHelper, modelClass, dao, repository);
    }
}
