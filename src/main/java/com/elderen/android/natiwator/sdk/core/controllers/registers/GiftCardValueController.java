package com.elderen.android.natiwator.sdk.core.controllers.registers;

import com.elderen.android.natiwator.sdk.core.database.dao.registers.GiftCardValueDao;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmGiftCardValue;
import com.elderen.android.sdk.core.controllers.core.ModelController;
import com.elderen.android.sdk.core.network.RestRepository;
import com.elderen.android.sdk.shared.context.ClientHelper;

/**
 * Регистр "Номиналы подарочных карт"
 */
public class GiftCardValueController extends ModelController<OrmGiftCardValue> {
    public GiftCardValueController(ClientHelper clientHelper, Class<OrmGiftCardValue> modelClass, GiftCardValueDao dao, RestRepository<OrmGiftCardValue> repository) {
        super(clientHelper, modelClass, dao, repository);
    }
}
