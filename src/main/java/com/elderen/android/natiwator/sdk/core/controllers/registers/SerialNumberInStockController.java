/*
 * Controls the register of serial numbers in stock through ModelController and adds a server
 * balance query. balance takes the repository the base constructor stored, requires a
 * ModelRepository and passes it the moment and the filter, so without such a repository every call
 * fails.
 */
package com.elderen.android.natiwator.sdk.core.controllers.registers;

import com.elderen.android.natiwator.sdk.core.database.dao.registers.SerialNumberInStockDao;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmSerialNumberInStock;
import com.elderen.android.sdk.core.controllers.core.ModelController;
import com.elderen.android.sdk.core.network.RestRepository;
import com.elderen.android.sdk.core.network.repositories.ModelRepository;
import com.elderen.android.sdk.core.network.types.LBFilter;
import com.elderen.android.sdk.shared.context.ClientHelper;

import org.joda.time.DateTime;

import java.util.List;

/**
 * Регистр "Серийные номера на складах"
 */
public class SerialNumberInStockController extends ModelController<OrmSerialNumberInStock> {
    /**
     * The repository given here is the one balance reaches through getRepository; a plain
     * RestRepository leaves balance unusable.
     */
    public SerialNumberInStockController(ClientHelper clientHelper, Class<OrmSerialNumberInStock> modelClass, SerialNumberInStockDao dao, RestRepository<OrmSerialNumberInStock> repository) {
        super(clientHelper, modelClass, dao, repository);
    }

    /** The register's balances on the server at the time, of the rows the filter selects. */
    public List<OrmSerialNumberInStock> balance(DateTime at, LBFilter filter) throws Exception {
        // Null also fails instanceof, so a controller built without a repository raises
        // UnsupportedOperationException naming OrmSerialNumberInStock.
        if (!(getRepository() instanceof ModelRepository))
            throw new UnsupportedOperationException("Нет репозитория: " + getModelClass().getSimpleName());
        // After the check the cast cannot fail; the list comes straight from the repository.
        return ((ModelRepository<OrmSerialNumberInStock>) getRepository()).balance(at, filter);
    }
}
