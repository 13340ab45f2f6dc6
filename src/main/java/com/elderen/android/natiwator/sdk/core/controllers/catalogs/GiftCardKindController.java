/*
 * Forwards everything to CatalogController unchanged. Its constructor requires a GiftCardKindDao,
 * so the DAO that ORMLite creates for OrmGiftCardKind has to be that class, or registering
 * controllers fails with a ClassCastException.
 */
package com.elderen.android.natiwator.sdk.core.controllers.catalogs;

import com.elderen.android.sdk.core.controllers.core.CatalogController;
import com.elderen.android.sdk.core.network.RestRepository;
import com.elderen.android.sdk.shared.context.ClientHelper;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmGiftCardKind;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.GiftCardKindDao;

/**
 * Справочник "Виды подарочных карт"
 */
public class GiftCardKindController extends CatalogController<OrmGiftCardKind> {
    public GiftCardKindController(ClientHelper clientHelper, Class<OrmGiftCardKind> modelClass, GiftCardKindDao dao, RestRepository<OrmGiftCardKind> repository) {
        super(clientHelper, modelClass, dao, repository);
    }
}
