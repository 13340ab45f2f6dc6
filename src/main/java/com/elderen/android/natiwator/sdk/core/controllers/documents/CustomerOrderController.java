package com.elderen.android.natiwator.sdk.core.controllers.documents;

import com.elderen.android.natiwator.sdk.core.database.dao.documents.CustomerOrderDao;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCustomerOrder;
import com.elderen.android.sdk.core.controllers.core.ModelController;
import com.elderen.android.sdk.core.network.RestRepository;
import com.elderen.android.sdk.shared.context.ClientHelper;

/**
 * Документ "Заказ покупателя"
 */
public class CustomerOrderController extends ModelController<OrmCustomerOrder> {
    public CustomerOrderController(ClientHelper clientHelper, Class<OrmCustomerOrder> modelClass, CustomerOrderDao dao, RestRepository<OrmCustomerOrder> repository) {
        super(clientHelper, modelClass, dao, repository);
    }
}
