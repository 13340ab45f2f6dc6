/*
 * A controller for OrmLoyaltyCard records with no behaviour of its own: it binds the model class
 * to LoyaltyCardDao and a RestRepository of the same model, and all the work is
 * CatalogController's.
 */
package com.elderen.android.natiwator.sdk.core.controllers.catalogs;

import com.elderen.android.sdk.core.controllers.core.CatalogController;
import com.elderen.android.sdk.core.network.RestRepository;
import com.elderen.android.sdk.shared.context.ClientHelper;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmLoyaltyCard;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.LoyaltyCardDao;

/**
 * Справочник "Карты лояльности" (владелец - вид карты лояльности)
 */
public class LoyaltyCardController extends CatalogController<OrmLoyaltyCard> {
    /**
     * The DAO parameter is typed LoyaltyCardDao, so a generic DAO can't be passed; all four
     * arguments go unchanged to CatalogController.
     */
    public LoyaltyCardController(ClientHelper clientHelper, Class<OrmLoyaltyCard> modelClass, LoyaltyCardDao dao, RestRepository<OrmLoyaltyCard> repository) {
        super(clientHelper, modelClass, dao, repository);
    }
}
