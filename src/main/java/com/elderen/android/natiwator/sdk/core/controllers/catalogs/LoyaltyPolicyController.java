package com.elderen.android.natiwator.sdk.core.controllers.catalogs;

import com.elderen.android.sdk.core.controllers.core.CatalogController;
import com.elderen.android.sdk.core.network.RestRepository;
import com.elderen.android.sdk.shared.context.ClientHelper;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmLoyaltyPolicy;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.LoyaltyPolicyDao;

/**
 * Справочник "Правила программ лояльности"
 */
public class LoyaltyPolicyController extends CatalogController<OrmLoyaltyPolicy> {
    public LoyaltyPolicyController(ClientHelper clientHelper, Class<OrmLoyaltyPolicy> modelClass, LoyaltyPolicyDao dao, RestRepository<OrmLoyaltyPolicy> repository) {
        super(clientHelper, modelClass, dao, repository);
    }
}
