/*
 * Binds OrmPartner to PartnerDao and a matching RestRepository, with every operation inherited
 * from CatalogController.
 */
package com.elderen.android.natiwator.sdk.core.controllers.catalogs;

import com.elderen.android.sdk.core.controllers.core.CatalogController;
import com.elderen.android.sdk.core.network.RestRepository;
import com.elderen.android.sdk.shared.context.ClientHelper;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPartner;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.PartnerDao;

/**
 * Справочник "Контрагенты"
 */
public class PartnerController extends CatalogController<OrmPartner> {
    /**
     * Hands the helper, model class, DAO and repository to CatalogController unchanged; nothing is
     * validated or stored in this class.
     */
    public PartnerController(ClientHelper clientHelper, Class<OrmPartner> modelClass, PartnerDao dao, RestRepository<OrmPartner> repository) {
        super(clientHelper, modelClass, dao, repository);
    }
}
