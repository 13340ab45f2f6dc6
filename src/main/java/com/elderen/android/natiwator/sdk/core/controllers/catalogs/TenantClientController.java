/*
 * A controller for OrmTenantClient records that adds nothing to CatalogController beyond fixing
 * the DAO type to TenantClientDao and the repository's model.
 */
package com.elderen.android.natiwator.sdk.core.controllers.catalogs;

import com.elderen.android.sdk.core.controllers.core.CatalogController;
import com.elderen.android.sdk.core.network.RestRepository;
import com.elderen.android.sdk.shared.context.ClientHelper;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmTenantClient;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.TenantClientDao;

/**
 * Справочник "Клиенты сервиса" (клиент в тестовом режиме получает все разрешения и эмулятор ККМ)
 */
public class TenantClientController extends CatalogController<OrmTenantClient> {
    /**
     * Forwards the helper, model class, DAO and repository to the base class unchanged; the
     * declared types are the only constraint.
     */
    public TenantClientController(ClientHelper clientHelper, Class<OrmTenantClient> modelClass, TenantClientDao dao, RestRepository<OrmTenantClient> repository) {
        super(clientHelper, modelClass, dao, repository);
    }
}
