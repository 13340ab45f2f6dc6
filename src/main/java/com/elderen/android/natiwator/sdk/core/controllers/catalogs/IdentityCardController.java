/*
 * Thin CatalogController over IdentityCardDao that adds no behaviour. Any lookup these records
 * need, such as by PIN code, would belong to that DAO or the superclass, since this constructor
 * only forwards the helper, model class, DAO and repository.
 */
package com.elderen.android.natiwator.sdk.core.controllers.catalogs;

import com.elderen.android.sdk.core.controllers.core.CatalogController;
import com.elderen.android.sdk.core.network.RestRepository;
import com.elderen.android.sdk.shared.context.ClientHelper;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmIdentityCard;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.IdentityCardDao;

/**
 * Справочник "Карты идентификации" (владелец карты, например сотрудник, находится по PIN-коду)
 */
public class IdentityCardController extends CatalogController<OrmIdentityCard> {
    public IdentityCardController(ClientHelper clientHelper, Class<OrmIdentityCard> modelClass, IdentityCardDao dao, RestRepository<OrmIdentityCard> repository) {
        super(clientHelper, modelClass, dao, repository);
    }
}
