/*
 * Controls OrmBonusPoint register rows and adds balance, which asks a server-side ModelRepository
 * for balances at a given moment under a filter. The repository's type is checked on each call,
 * not at construction, so a wrong repository only shows up when balance is used.
 */
package com.elderen.android.natiwator.sdk.core.controllers.registers;

import com.elderen.android.natiwator.sdk.core.database.dao.registers.BonusPointDao;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmBonusPoint;
import com.elderen.android.sdk.core.controllers.core.ModelController;
import com.elderen.android.sdk.core.network.RestRepository;
import com.elderen.android.sdk.core.network.repositories.ModelRepository;
import com.elderen.android.sdk.core.network.types.LBFilter;
import com.elderen.android.sdk.shared.context.ClientHelper;

import org.joda.time.DateTime;

import java.util.List;

/**
 * Регистр "Бонусные баллы"
 */
public class BonusPointController extends ModelController<OrmBonusPoint> {
    /**
     * Any RestRepository of this model is accepted; balance needs it to be a ModelRepository.
     */
    public BonusPointController(ClientHelper clientHelper, Class<OrmBonusPoint> modelClass, BonusPointDao dao, RestRepository<OrmBonusPoint> repository) {
        super(clientHelper, modelClass, dao, repository);
    }

    /** The register's balances on the server at the time, of the rows the filter selects. */
    public List<OrmBonusPoint> balance(DateTime at, LBFilter filter) throws Exception {
        // Any other repository makes balance throw UnsupportedOperationException naming the model
        // class, before a request is made.
        if (!(getRepository() instanceof ModelRepository))
            throw new UnsupportedOperationException("Нет репозитория: " + getModelClass().getSimpleName());
        // The cast to ModelRepository<OrmBonusPoint> is unchecked; the element type rests on the
        // constructor's RestRepository<OrmBonusPoint>.
        return ((ModelRepository<OrmBonusPoint>) getRepository()).balance(at, filter);
    }
}
