/*
 * Handles OrmMovementOfProducts documents through ModelController, wiring MovementOfProductsDao
 * and a same-model repository; no methods are added.
 */
package com.elderen.android.natiwator.sdk.core.controllers.documents;

import com.elderen.android.natiwator.sdk.core.database.dao.documents.MovementOfProductsDao;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmMovementOfProducts;
import com.elderen.android.sdk.core.controllers.core.ModelController;
import com.elderen.android.sdk.core.network.RestRepository;
import com.elderen.android.sdk.shared.context.ClientHelper;

/**
 * Документ "Перемещение товаров"
 */
public class MovementOfProductsController extends ModelController<OrmMovementOfProducts> {
    /**
     * Forwards all four arguments unchanged to ModelController; this class keeps no state of its
     * own.
     */
    public MovementOfProductsController(ClientHelper clientHelper, Class<OrmMovementOfProducts> modelClass, MovementOfProductsDao dao, RestRepository<OrmMovementOfProducts> repository) {
        super(clientHelper, modelClass, dao, repository);
    }
}
