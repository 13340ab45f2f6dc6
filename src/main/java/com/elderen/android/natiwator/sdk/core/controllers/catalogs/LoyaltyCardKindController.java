/*
 * A controller for OrmLoyaltyCardKind records that adds nothing to CatalogController beyond fixing
 * the DAO type to LoyaltyCardKindDao and the repository to one of the same model.
 */
package com.elderen.android.natiwator.sdk.core.controllers.catalogs;

import com.elderen.android.sdk.core.controllers.core.CatalogController;
import com.elderen.android.sdk.core.network.RestRepository;
import com.elderen.android.sdk.shared.context.ClientHelper;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmLoyaltyCardKind;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.LoyaltyCardKindDao;

/**
 * Справочник "Виды карт лояльности"
 */
public class LoyaltyCardKindController extends CatalogController<OrmLoyaltyCardKind> {
    /**
     * The helper, model class, DAO and repository are handed straight to the base class, which
     * holds them and serves every read and write for this model.
     */
    public LoyaltyCardKindController(ClientHelper clientHelper, Class<OrmLoyaltyCardKind> modelClass, LoyaltyCardKindDao dao, RestRepository<OrmLoyaltyCardKind> repository) {
        super(clientHelper, modelClass, dao, repository);
    }
}
