/*
 * Extends ModelController rather than CatalogController for OrmTenantAccount records, using
 * TenantAccountDao and a matching repository; no methods are added.
 */
package com.elderen.android.natiwator.sdk.core.controllers.catalogs;

import com.elderen.android.sdk.core.controllers.core.ModelController;
import com.elderen.android.sdk.core.network.RestRepository;
import com.elderen.android.sdk.shared.context.ClientHelper;
import com.elderen.android.natiwator.sdk.core.models.other.OrmTenantAccount;
import com.elderen.android.natiwator.sdk.core.database.dao.other.TenantAccountDao;

/**
 * Учётная запись клиента сервиса (в базе платформы)
 */
public class TenantAccountController extends ModelController<OrmTenantAccount> {
    /**
     * All four arguments go unchanged to ModelController; this class keeps no state of its own.
     */
    public TenantAccountController(ClientHelper clientHelper, Class<OrmTenantAccount> modelClass, TenantAccountDao dao, RestRepository<OrmTenantAccount> repository) {
        super(clientHelper, modelClass, dao, repository);
    }
}
