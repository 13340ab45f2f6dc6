/*
 * A controller for OrmLoyaltyProgram records with nothing added: it pins the DAO to
 * LoyaltyProgramDao and leaves storage and server access to CatalogController.
 */
package com.elderen.android.natiwator.sdk.core.controllers.catalogs;

import com.elderen.android.sdk.core.controllers.core.CatalogController;
import com.elderen.android.sdk.core.network.RestRepository;
import com.elderen.android.sdk.shared.context.ClientHelper;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmLoyaltyProgram;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.LoyaltyProgramDao;

/**
 * Справочник "Программы лояльности"
 */
public class LoyaltyProgramController extends CatalogController<OrmLoyaltyProgram> {
    /**
     * Passes its four arguments unchanged to CatalogController; the only check is the compile-time
     * type of the DAO and of the repository's model.
     */
    public LoyaltyProgramController(ClientHelper clientHelper, Class<OrmLoyaltyProgram> modelClass, LoyaltyProgramDao dao, RestRepository<OrmLoyaltyProgram> repository) {
        super(clientHelper, modelClass, dao, repository);
    }
}
