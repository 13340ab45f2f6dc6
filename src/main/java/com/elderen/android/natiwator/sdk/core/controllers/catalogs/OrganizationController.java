/*
 * Binds OrmOrganization to OrganizationDao and a matching RestRepository; all loading, saving and
 * syncing behaviour comes from CatalogController.
 */
package com.elderen.android.natiwator.sdk.core.controllers.catalogs;

import com.elderen.android.sdk.core.controllers.core.CatalogController;
import com.elderen.android.sdk.core.network.RestRepository;
import com.elderen.android.sdk.shared.context.ClientHelper;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmOrganization;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.OrganizationDao;

/**
 * Справочник "Организации"
 */
public class OrganizationController extends CatalogController<OrmOrganization> {
    /**
     * All four arguments go straight to the base class; the DAO must be an OrganizationDao, so a
     * DAO for another model can't be wired in by mistake.
     */
    public OrganizationController(ClientHelper clientHelper, Class<OrmOrganization> modelClass, OrganizationDao dao, RestRepository<OrmOrganization> repository) {
        super(clientHelper, modelClass, dao, repository);
    }
}
