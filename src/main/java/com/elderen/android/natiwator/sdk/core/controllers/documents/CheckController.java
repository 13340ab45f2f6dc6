package com.elderen.android.natiwator.sdk.core.controllers.documents;

import com.elderen.android.natiwator.sdk.core.database.dao.documents.CheckDao;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCheck;
import com.elderen.android.sdk.core.controllers.core.ModelController;
import com.elderen.android.sdk.core.network.RestRepository;
import com.elderen.android.sdk.shared.context.ClientHelper;

/**
 * Документ "Чек"
 */
public class CheckController extends ModelController<OrmCheck> {
    public CheckController(ClientHelper clientHelper, Class<OrmCheck> modelClass, CheckDao dao, RestRepository<OrmCheck> repository) {
        super(clientHelper, modelClass, dao, repository);
    }
}
