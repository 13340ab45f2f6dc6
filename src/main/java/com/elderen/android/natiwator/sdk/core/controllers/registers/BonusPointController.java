package com.elderen.android.natiwator.sdk.core.controllers.registers;

import com.elderen.android.natiwator.sdk.core.database.dao.registers.BonusPointDao;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmBonusPoint;
import com.elderen.android.sdk.core.controllers.core.ModelController;
import com.elderen.android.sdk.core.network.RestRepository;
import com.elderen.android.sdk.shared.context.ClientHelper;

/**
 * Регистр "Бонусные баллы"
 */
public class BonusPointController extends ModelController<OrmBonusPoint> {
    public BonusPointController(ClientHelper clientHelper, Class<OrmBonusPoint> modelClass, BonusPointDao dao, RestRepository<OrmBonusPoint> repository) {
        super(clientHelper, modelClass, dao, repository);
    }
}
