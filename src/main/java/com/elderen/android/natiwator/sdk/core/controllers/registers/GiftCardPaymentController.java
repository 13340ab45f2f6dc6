/*
 * Controls the gift card payment register through ModelController and adds a server balance query.
 * balance reads back the repository the base constructor stored, checks that it is a
 * ModelRepository and delegates to it, so the query works only when the controller was built with
 * such a repository.
 */
package com.elderen.android.natiwator.sdk.core.controllers.registers;

import com.elderen.android.natiwator.sdk.core.database.dao.registers.GiftCardPaymentDao;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmGiftCardPayment;
import com.elderen.android.sdk.core.controllers.core.ModelController;
import com.elderen.android.sdk.core.network.RestRepository;
import com.elderen.android.sdk.core.network.repositories.ModelRepository;
import com.elderen.android.sdk.core.network.types.LBFilter;
import com.elderen.android.sdk.shared.context.ClientHelper;

import org.joda.time.DateTime;

import java.util.List;

/**
 * Регистр "Оплаты подарочными картами"
 */
public class GiftCardPaymentController extends ModelController<OrmGiftCardPayment> {
    /**
     * The repository passed here is the one balance later finds through getRepository.
     */
    public GiftCardPaymentController(ClientHelper clientHelper, Class<OrmGiftCardPayment> modelClass, GiftCardPaymentDao dao, RestRepository<OrmGiftCardPayment> repository) {
        super(clientHelper, modelClass, dao, repository);
    }

    /** The register's balances on the server at the time, of the rows the filter selects. */
    public List<OrmGiftCardPayment> balance(DateTime at, LBFilter filter) throws Exception {
        // Any other RestRepository, and also null, fails the instanceof test, so the call raises
        // UnsupportedOperationException whose message ends with the simple class name, e.g.
        // OrmGiftCardPayment.
        if (!(getRepository() instanceof ModelRepository))
            throw new UnsupportedOperationException("Нет репозитория: " + getModelClass().getSimpleName());
        // The check above keeps this cast from failing; at and filter are passed on unchanged.
        return ((ModelRepository<OrmGiftCardPayment>) getRepository()).balance(at, filter);
    }
}
