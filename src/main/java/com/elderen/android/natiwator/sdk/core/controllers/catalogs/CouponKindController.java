/*
 * Thin CatalogController whose only role is to fix the DAO type to CouponKindDao. The app's
 * createDao call infers that type from this constructor, and every other argument goes to the
 * superclass unchanged.
 */
package com.elderen.android.natiwator.sdk.core.controllers.catalogs;

import com.elderen.android.sdk.core.controllers.core.CatalogController;
import com.elderen.android.sdk.core.network.RestRepository;
import com.elderen.android.sdk.shared.context.ClientHelper;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCouponKind;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.CouponKindDao;

/**
 * Справочник "Виды купонов"
 */
public class CouponKindController extends CatalogController<OrmCouponKind> {
    public CouponKindController(ClientHelper clientHelper, Class<OrmCouponKind> modelClass, CouponKindDao dao, RestRepository<OrmCouponKind> repository) {
        super(clientHelper, modelClass, dao, repository);
    }
}
