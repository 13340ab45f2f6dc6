/*
 * Controls OrmCustomerOrder records and adds one server query, fetchReceiptCustomerOrderList,
 * which hands its filter, period, withoutReceipt flag and search text unchanged to
 * CustomerOrderRepository. That query works only when the repository given to the constructor is
 * that type; the type is checked on every call, not at construction.
 */
package com.elderen.android.natiwator.sdk.core.controllers.documents;

import com.elderen.android.natiwator.sdk.core.database.dao.documents.CustomerOrderDao;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCustomerOrder;
import com.elderen.android.natiwator.sdk.core.network.repositories.documents.CustomerOrderRepository;
import com.elderen.android.sdk.core.controllers.core.ModelController;
import com.elderen.android.sdk.core.network.RestRepository;
import com.elderen.android.sdk.core.network.types.LBFilter;
import com.elderen.android.sdk.shared.context.ClientHelper;

import org.joda.time.DateTime;

/**
 * Документ "Заказ покупателя"
 */
public class CustomerOrderController extends ModelController<OrmCustomerOrder> {
    /**
     * Any RestRepository is accepted here; a repository that isn't a CustomerOrderRepository only
     * fails when the order list is requested.
     */
    public CustomerOrderController(ClientHelper clientHelper, Class<OrmCustomerOrder> modelClass, CustomerOrderDao dao, RestRepository<OrmCustomerOrder> repository) {
        super(clientHelper, modelClass, dao, repository);
    }

    /**
     * The server's orders to make checks from: those the filter selects in the period, matching
     * the search text, only those without a check when asked.
     */
    public CustomerOrderRepository.ResultPayload fetchReceiptCustomerOrderList(LBFilter filter, DateTime fromPeriodAt, DateTime toPeriodAt,
                                                                              boolean withoutReceipt, String search) throws Exception {
        // Throws before anything is sent, with the model's simple name in the message.
        if (!(getRepository() instanceof CustomerOrderRepository))
            throw new UnsupportedOperationException("Нет репозитория: " + getModelClass().getSimpleName());
        // Arguments pass through as given, so nulls and an empty search are left to the
        // repository.
        return ((CustomerOrderRepository) getRepository()).fetchReceiptCustomerOrderList(filter, fromPeriodAt, toPeriodAt, withoutReceipt, search);
    }
}
