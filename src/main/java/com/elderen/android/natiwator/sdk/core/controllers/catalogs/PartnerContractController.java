/*
 * A controller for OrmPartnerContract records that adds no behaviour; it ties the model to
 * PartnerContractDao and a same-model repository for CatalogController to use.
 */
package com.elderen.android.natiwator.sdk.core.controllers.catalogs;

import com.elderen.android.sdk.core.controllers.core.CatalogController;
import com.elderen.android.sdk.core.network.RestRepository;
import com.elderen.android.sdk.shared.context.ClientHelper;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPartnerContract;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.PartnerContractDao;

/**
 * Справочник "Договоры с контрагентами"
 */
public class PartnerContractController extends CatalogController<OrmPartnerContract> {
    /**
     * Forwards all four arguments unchanged; the DAO's declared type keeps a DAO for another model
     * from being passed.
     */
    public PartnerContractController(ClientHelper clientHelper, Class<OrmPartnerContract> modelClass, PartnerContractDao dao, RestRepository<OrmPartnerContract> repository) {
        super(clientHelper, modelClass, dao, repository);
    }
}
