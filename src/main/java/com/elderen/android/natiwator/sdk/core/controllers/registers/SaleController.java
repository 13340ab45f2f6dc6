/*
 * Controls the sales register through ModelController and adds a server search. find requires the
 * repository stored by the base constructor to be a ModelRepository and passes the filter to its
 * find, so searching depends on how the controller was built.
 */
package com.elderen.android.natiwator.sdk.core.controllers.registers;

import com.elderen.android.natiwator.sdk.core.database.dao.registers.SaleDao;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmSale;
import com.elderen.android.sdk.core.controllers.core.ModelController;
import com.elderen.android.sdk.core.network.RestRepository;
import com.elderen.android.sdk.core.network.repositories.ModelRepository;
import com.elderen.android.sdk.core.network.types.LBFilter;
import com.elderen.android.sdk.shared.context.ClientHelper;

import java.util.List;

/**
 * Регистр "Продажи"
 */
public class SaleController extends ModelController<OrmSale> {
    /**
     * The repository given here is the one find later reads back with getRepository.
     */
    public SaleController(ClientHelper clientHelper, Class<OrmSale> modelClass, SaleDao dao, RestRepository<OrmSale> repository) {
        super(clientHelper, modelClass, dao, repository);
    }

    /** The server's sales that the filter selects. */
    public List<OrmSale> find(LBFilter filter) throws Exception {
        // Null or any other RestRepository fails instanceof and raises
        // UnsupportedOperationException naming OrmSale.
        if (!(getRepository() instanceof ModelRepository))
            throw new UnsupportedOperationException("Нет репозитория: " + getModelClass().getSimpleName());
        // The cast holds after the check; the filter goes to the repository unchanged.
        return ((ModelRepository<OrmSale>) getRepository()).find(filter);
    }
}
