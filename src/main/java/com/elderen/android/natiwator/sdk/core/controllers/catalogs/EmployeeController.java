/*
 * Adds nothing to CatalogController and forwards the helper, model class, EmployeeDao and
 * repository as given. The app registers it on each account's helper together with the other
 * catalogs while the account database is configured.
 */
package com.elderen.android.natiwator.sdk.core.controllers.catalogs;

import com.elderen.android.sdk.core.controllers.core.CatalogController;
import com.elderen.android.sdk.core.network.RestRepository;
import com.elderen.android.sdk.shared.context.ClientHelper;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmEmployee;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.EmployeeDao;

/**
 * Справочник "Сотрудники" с настройками рабочего места: касса, валюта, организация, вид цен, склад
 */
public class EmployeeController extends CatalogController<OrmEmployee> {
    public EmployeeController(ClientHelper clientHelper, Class<OrmEmployee> modelClass, EmployeeDao dao, RestRepository<OrmEmployee> repository) {
        super(clientHelper, modelClass, dao, repository);
    }
}
