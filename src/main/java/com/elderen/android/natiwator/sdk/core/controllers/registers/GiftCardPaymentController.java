package com.elderen.android.natiwator.sdk.core.controllers.registers;

import com.elderen.android.natiwator.sdk.core.database.dao.registers.GiftCardPaymentDao;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmGiftCardPayment;
import com.elderen.android.sdk.core.controllers.core.ModelController;
import com.elderen.android.sdk.core.network.RestRepository;
import com.elderen.android.sdk.shared.context.ClientHelper;

/**
 * Регистр "Оплаты подарочными картами"
 */
public class GiftCardPaymentController extends ModelController<OrmGiftCardPayment> {
    public GiftCardPaymentController(ClientHelper clientHelper, Class<OrmGiftCardPayment> modelClass, GiftCardPaymentDao dao, RestRepository<OrmGiftCardPayment> repository) {
        super(clientHelper, modelClass, dao, repository);
    }
}
